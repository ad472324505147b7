package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.galvitro.standin.host.AppHost;
import com.galvitro.standin.twitter.TwitterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Linking a Twitter account for sharing: from the share settings through Twitter's page in the
 * browser back to the app, which keeps the account's access token.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterLinkJobTest {

    @Test
    public void linksTwitterAndKeepsTheAccessToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppHost host = AppHost.start(new TwitterStandIn(context.getString(R.string.twitter_consumer_key),
                context.getString(R.string.twitter_consumer_secret)));
        try {
            host.joinWifi("home");
            host.launch(ShareSettingActivity.class).findViewById(R.id.row_twitter).performClick();
            host.runUntil(() -> !host.outside().isEmpty(), 10000);

            // The browser: Twitter lets the app in and sends the phone back to the app's callback.
            ShootingSteps.followRedirect(host, host.outside().get(0));
            host.runUntil(() -> host.current() instanceof ShareSettingActivity
                    && ("@" + TwitterStandIn.SCREEN_NAME).equals(((TextView) host.current().findViewById(R.id.row_twitter)
                    .findViewById(R.id.setting_list_status)).getText().toString()), 10000);

            SharedPreferences preferences = context.getSharedPreferences(
                    ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            assertNotNull(preferences.getString(ThetaBaseActivity.TWITTER_SHARED_PREFERENCE_TOKEN, null));
            assertNotNull(preferences.getString(ThetaBaseActivity.TWITTER_SHARED_PREFERENCE_SECRET, null));
            assertEquals(1, host.screens().size());
        } finally {
            host.stop();
        }
    }
}
