/*
 * Reports whether the app has never been updated, judged by equal first-install and last-update
 * times; any failure reading package info is logged and yields false.
 */
package com.galvitro.common.utils

import android.content.Context
import android.content.pm.PackageInfo
import timber.log.Timber

object PackageUtil {

    fun isNewInstall(context: Context): Boolean {
        return try {
            val packageInfo: PackageInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.firstInstallTime == packageInfo.lastUpdateTime
        } catch (e: Exception) {
            Timber.e(e)
            false
        }
    }
}
