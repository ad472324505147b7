/*
 * Keeps the app alive in the background by running a started service that shows a low-importance
 * notification and promotes itself to the foreground. Each onStartCommand builds the notification
 * through the injected NotificationRepository, calls startForeground and returns START_STICKY so
 * the system restarts it. Removing the app's task stops the service.
 */
package com.galvitro.service

import android.app.NotificationManager.IMPORTANCE_LOW
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.galvitro.R
import com.galvitro.di.repository.NotificationRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * フォアグラウンド(ステータスバーに出るようにする)
 * アプリを落とさずにバックグラウンドで動き続けるようにする
 *
 */
@AndroidEntryPoint
class ThetaConnectionForegroundService : Service() {
    /**
     * Hilt injects this when the service is created, so it is set before makeNotification reads
     * it.
     */
    @Inject lateinit var notificationRepository: NotificationRepository

    /**
     * Returning null means the service cannot be bound; it runs only as a started service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //１ steteBar に出す
        makeNotification()
        //２ 再起動
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        //アプリを消すときに消したい場合は
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * 通知の生成とフォアグラウンド化
     */
    private fun makeNotification() {
        // 通知の生成
        val description = getString(R.string.text_notification_theta_foreground)
        val builder = notificationRepository.create( description , ID , NAME , IMPORTANCE_LOW)

        // From Android Q the service type is passed to startForeground as well; older versions
        // only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIFICATION_ID, builder.build())
        }
    }

    companion object {
        private const val NAME = "Theta"
        private const val ID = "ThetaForegroundID"
        /**
         * The same id is used on every start, so repeated onStartCommand calls update one
         * notification instead of adding more.
         */
        private const val NOTIFICATION_ID = 17
    }
}
