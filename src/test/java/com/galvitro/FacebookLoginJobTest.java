package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.galvitro.entity.Facebook;
import com.galvitro.standin.facebook.FacebookStandIn;
import com.galvitro.standin.host.AppHost;
import com.galvitro.standin.web.WebStandIn;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Log-in with Facebook: from the share settings through the log-in start screen and the Facebook
 * SDK's login dialog to the sign-up of a new account, and back logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginJobTest {

    @Test
    public void logsInWithFacebookAndSignsUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebStandIn web = new WebStandIn();
        AppHost host = AppHost.start(web, new FacebookStandIn(context.getString(R.string.facebook_app_id)));
        try {
            host.joinWifi("home");
            host.launch(ShareSettingActivity.class).findViewById(R.id.row_theta_com).performClick();
            host.runUntil(() -> host.current() instanceof LoginStartActivity, 5000);
            Activity loginStart = host.current();
            loginStart.findViewById(R.id.check_terms_confirm).performClick();
            loginStart.findViewById(R.id.login_row_facebook).performClick();
            host.runUntil(() -> loginPage() != null, 10000);

            // The login dialog's page: Facebook lets the app in and redirects to the dialog's
            // redirect URI with the access token.
            WebView page = loginPage();
            Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
            // Uri.Builder percent-encodes the "@127.0.0.1:18082" of the stand-in's domain in the
            // authority; the host's browser reads it decoded.
            HttpURLConnection browser = (HttpURLConnection) new URL(url.getScheme() + "://" + url.getAuthority()
                    + url.getEncodedPath() + "?" + url.getEncodedQuery()).openConnection();
            browser.setInstanceFollowRedirects(false);
            assertEquals(302, browser.getResponseCode());
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, browser.getHeaderField("Location"));
            host.runUntil(() -> host.current() instanceof SignUpActivity, 15000);

            // A new user: the account is named after the Facebook profile.
            assertTrue(Facebook.isFacebookLogin(context));
            SignUpActivity signUp = (SignUpActivity) host.current();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            EditText name = (EditText) signUp.findViewById(R.id.account_name);
            assertEquals(FacebookStandIn.FIRST_NAME + " " + FacebookStandIn.LAST_NAME, name.getText().toString());
            signUp.findViewById(R.id.btn_complete).performClick();
            host.runUntil(() -> host.current() instanceof ShareSettingActivity
                    && name.getText().toString().equals(ShootingSteps.status(host.current(), R.id.row_theta_com)), 10000);
            assertEquals("facebook", context.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE).getString(ThetaBaseActivity.SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS, null));
            assertEquals(1, web.accounts().size());
        } finally {
            // The SDK's login outlives the test's application: log out.
            Facebook.logout();
            host.stop();
        }
    }

    /**
     * The WebView of the Facebook login dialog, once it is shown.
     */
    private static WebView loginPage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ShootingSteps.find(dialog.getWindow().getDecorView(), WebView.class);
    }
}
