/*
 * Checks on a set-up ShareSettingActivity that a saved access token whose expiry is still ahead is
 * returned and counts as logged in. It also checks that once the expiry has passed, getAccessToken
 * returns null and removes both the stored key id and the login-with-SNS mark, after which the web
 * service's row shows its off status. The token helper builds each token with only the expiry
 * varying.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.galvitro.api.entity.AccessToken;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The web service's access token counts only until its expiry (seconds since the epoch): the
 * screens read it through ThetaBaseActivity.getAccessToken, which erases an expired one.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessTokenExpiryTest {

    @Test
    public void anExpiredTokenIsErasedAndTheAccountShowsLoggedOut() {
        ShareSettingActivity activity = Robolectric.buildActivity(ShareSettingActivity.class).setup().get();
        // Expiry is kept in seconds, so the millisecond clock is divided by 1000: now + 3600 is
        // one hour ahead, while now - 60 is a minute in the past.
        long now = System.currentTimeMillis() / 1000;

        activity.saveAccessToken(token(now + 3600));
        activity.saveLoginWithSNS(ThetaBaseActivity.SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_TWITTER);
        assertTrue(activity.isLoggedIn());
        assertEquals("someone", activity.getAccessToken().getUserName());

        // A token that ran out a minute ago.
        activity.saveAccessToken(token(now - 60));
        // The SNS mark is saved again after the expired token, so the checks below show that
        // reading the token clears the mark as well as the token.
        activity.saveLoginWithSNS(ThetaBaseActivity.SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_TWITTER);
        assertNull(activity.getAccessToken());
        // The file is read directly rather than through the activity, proving the keys are gone
        // from storage and not just hidden by getAccessToken.
        SharedPreferences preferences = activity.getSharedPreferences(
                ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        assertFalse(preferences.contains(ThetaBaseActivity.SHARED_PREFERENCE_KEY_ACCESS_KEY_ID));
        assertFalse(preferences.contains(ThetaBaseActivity.SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS));

        // The view is drawn again after the erasure, so the row's status text reflects the
        // logged-out state; the status is looked up inside the web service's row because other
        // rows share the same status id.
        activity.drawView();
        TextView status = (TextView) activity.findViewById(R.id.row_theta_com).findViewById(R.id.setting_list_status);
        assertNotNull(status);
        assertEquals(activity.getString(R.string.text_share_status_off), status.getText().toString());
    }

    /**
     * Key, secret and user name are fixed; the user map's name entry is what getUserName is
     * expected to return for a token that has not expired.
     */
    private static AccessToken token(long expiresDate) {
        AccessToken token = new AccessToken();
        token.setAccessKeyId("key");
        token.setSecretAccessKey("secret");
        token.setExpiresDate(expiresDate);
        Map<String, String> user = new HashMap<>();
        user.put("name", "someone");
        token.setUser(user);
        return token;
    }
}
