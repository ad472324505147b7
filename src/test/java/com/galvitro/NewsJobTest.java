package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.standin.host.AppHost;
import com.galvitro.standin.web.WebStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * News: a screen coming to the front checks the feed at most once an hour and posts a
 * notification of the new entries; the notification opens NewsActivity, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobTest {

    @Test
    public void hourlyCheckNotifiesAndNewsShowsNewestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebStandIn web = new WebStandIn();
        web.addNews("Firmware 2.40.1 released", false);
        AppHost host = AppHost.start(web);
        try {
            host.joinWifi("home");
            ShadowNotificationManager notifications = shadowOf(
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            host.launch(ShareSettingActivity.class);
            // Waits until exactly one notification has been posted, and fails if the time limit
            // passes first.
            host.runUntil(() -> notifications.size() == 1, 10000);
            Notification notification = notifications.getAllNotifications().get(0);
            assertEquals(context.getString(R.string.status_bar_content_text, 2),
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // Within the hour no screen checks again; an hour later one does.
            web.addNews("Maintenance on Sunday", false);
            host.launch(ShareSettingActivity.class);
            // Gives any check this launch might start time to finish, so the count below would
            // catch a notification that should not have been posted.
            host.settle(500, 3000);
            assertEquals(1, notifications.size());
            SharedPreferences preferences = context.getSharedPreferences(
                    ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // Sets the last-check time to 61 minutes ago, one minute past the hour. commit writes
            // it synchronously, so the next launch already reads the new value.
            preferences.edit().putLong(ThetaBaseActivity.getsharedPreferenceKeyDateGetNewsRss(),
                    System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61)).commit();
            host.launch(ShareSettingActivity.class);
            host.runUntil(() -> notifications.size() == 2, 10000);

            // Starts the intent held by the second notification's PendingIntent, as a tap on the
            // notification would.
            host.launch(shadowOf(notifications.getAllNotifications().get(1).contentIntent).getSavedIntent());
            host.runUntil(() -> host.current() instanceof NewsActivity
                    && ((LinearLayout) host.current().findViewById(R.id.news_list)).getChildCount() == 3, 10000);
            LinearLayout list = (LinearLayout) host.current().findViewById(R.id.news_list);
            assertEquals("Maintenance on Sunday",
                    ((TextView) list.getChildAt(0).findViewById(R.id.news_list_title)).getText().toString());
            // Opening the news screen also clears the notifications that were posted.
            assertTrue(notifications.getAllNotifications().isEmpty());
        } finally {
            host.stop();
        }
    }
}
