package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.galvitro.standin.host.AppHost;
import com.galvitro.standin.twitter.TwitterStandIn;
import com.galvitro.standin.web.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-up and log-out: from the share settings, log in with a Twitter account that has no account
 * of the web service yet, name the new account, and come back logged in; then log out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest {

    @Test
    public void signsUpWithTwitterThenLogsOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebStandIn web = new WebStandIn();
        AppHost host = AppHost.start(web, new TwitterStandIn(context.getString(R.string.twitter_consumer_key),
                context.getString(R.string.twitter_consumer_secret)));
        try {
            host.joinWifi("home");
            ShareSettingActivity settings = (ShareSettingActivity) host.launch(ShareSettingActivity.class);
            assertEquals(context.getString(R.string.text_share_status_off),
                    ShootingSteps.status(settings, R.id.row_theta_com));
            logInWithTwitter(host);
            host.runUntil(() -> host.current() instanceof SignUpActivity, 10000);

            SignUpActivity signUp = (SignUpActivity) host.current();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            EditText name = (EditText) signUp.findViewById(R.id.account_name);
            assertEquals(TwitterStandIn.NAME, name.getText().toString());
            // No account without a name.
            name.setText("");
            assertFalse(signUp.findViewById(R.id.btn_complete).isEnabled());
            name.setText("Taro");
            assertTrue(signUp.findViewById(R.id.btn_complete).isEnabled());
            signUp.findViewById(R.id.btn_complete).performClick();
            host.runUntil(() -> host.current() instanceof ShareSettingActivity
                    && "Taro".equals(ShootingSteps.status(host.current(), R.id.row_theta_com)), 10000);

            assertEquals("Taro", web.accounts().get(0).name);
            settings = (ShareSettingActivity) host.current();
            assertTrue(settings.isLoggedIn());

            settings.findViewById(R.id.row_theta_com).performClick();
            host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.runUntil(() -> context.getString(R.string.text_share_status_off)
                    .equals(ShootingSteps.status(host.current(), R.id.row_theta_com)), 5000);
            SharedPreferences preferences = context.getSharedPreferences(
                    ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            assertFalse(preferences.contains(ThetaBaseActivity.SHARED_PREFERENCE_KEY_ACCESS_KEY_ID));

            // Logging in again finds the account: no sign-up this time.
            logInWithTwitter(host);
            host.runUntil(() -> host.current() instanceof ShareSettingActivity
                    && "Taro".equals(ShootingSteps.status(host.current(), R.id.row_theta_com)), 10000);
            assertEquals(TwitterStandIn.NAME, preferences.getString(ThetaBaseActivity.SHARED_PREFERENCE_KEY_TWITTER_NAME, null));
            assertEquals(1, web.accounts().size());
        } finally {
            host.stop();
        }
    }

    /**
     * From the share settings' account row through the log-in start screen and Twitter's page in
     * the browser back to the app.
     */
    private static void logInWithTwitter(AppHost host) throws Exception {
        host.current().findViewById(R.id.row_theta_com).performClick();
        logInWithTwitterFromLoginStart(host);
    }

    /** From the log-in start screen, opened or opening, through Twitter's page back to the app. */
    static void logInWithTwitterFromLoginStart(AppHost host) throws Exception {
        host.runUntil(() -> host.current() instanceof LoginStartActivity, 5000);
        // The login rows work once the terms are agreed to.
        Activity loginStart = host.current();
        loginStart.findViewById(R.id.check_terms_confirm).performClick();
        int opened = host.outside().size();
        loginStart.findViewById(R.id.login_row_twitter).performClick();
        host.runUntil(() -> host.outside().size() > opened, 10000);

        // The browser: Twitter lets the app in and sends the phone back to the app's callback.
        ShootingSteps.followRedirect(host, host.outside().get(opened));
    }
}
