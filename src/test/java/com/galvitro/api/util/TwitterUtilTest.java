package com.galvitro.api.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.galvitro.R;
import com.galvitro.standin.twitter.TwitterStandIn;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationContext;

/**
 * The OAuth Echo header that the app signs with TwitterUtil for the web API's Twitter sign-in: an
 * HMAC-SHA1 signature of Twitter's verify_credentials URL, which Twitter (its stand-in) accepts
 * only with the secrets it gave out.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterUtilTest {

    @Test
    public void echoHeaderIsAcceptedOnlyWithTheTokenSecretTwitterGave() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String key = context.getString(R.string.twitter_consumer_key);
        String secret = context.getString(R.string.twitter_consumer_secret);
        TwitterStandIn twitter = new TwitterStandIn(key, secret);
        twitter.start(TwitterStandIn.DEFAULT_PORT);
        try {
            // A user's token, through twitter4j's OAuth steps.
            OAuthAuthorization oauth = new OAuthAuthorization(ConfigurationContext.getInstance());
            oauth.setOAuthConsumer(key, secret);
            RequestToken request = oauth.getOAuthRequestToken("galvitro://twitter");
            HttpURLConnection allow = (HttpURLConnection) new URL(request.getAuthenticationURL()).openConnection();
            allow.setInstanceFollowRedirects(false);
            String verifier = Uri.parse(allow.getHeaderField("Location")).getQueryParameter("oauth_verifier");
            AccessToken token = oauth.getOAuthAccessToken(request, verifier);

            assertEquals(200, verifyCredentials(TwitterUtil.createOAuthEchoHeader(key, secret,
                    token.getToken(), token.getTokenSecret())));
            // Signed with a secret Twitter never gave.
            assertEquals(401, verifyCredentials(TwitterUtil.createOAuthEchoHeader(key, secret,
                    token.getToken(), "not-the-secret")));
            // Bytes outside the unreserved set are escaped, the non-ASCII ones as their UTF-8 bytes.
            assertEquals("a%20%C3%A9%2B~", TwitterUtil.signatureEncode("a é+~"));
        } finally {
            twitter.stop();
        }
    }

    /**
     * The status of verify_credentials asked with the header, as the web API asks Twitter.
     */
    private static int verifyCredentials(String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                + TwitterStandIn.DEFAULT_PORT + "/1.1/account/verify_credentials.json").openConnection();
        connection.setRequestProperty("Authorization", authorization);
        return connection.getResponseCode();
    }
}
