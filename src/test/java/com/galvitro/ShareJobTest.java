package com.galvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.galvitro.api.ThetaApiConnector;
import com.galvitro.standin.host.AppHost;
import com.galvitro.standin.twitter.TwitterStandIn;
import com.galvitro.standin.web.WebStandIn;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationContext;

/**
 * Posting a photo with a tweet of its note and link, from the post screen and from a photo that
 * another app shares with this one while the user is logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WebStandIn web = new WebStandIn();
    /**
     * Built from the app's own consumer key and secret, the same values that logInWithTwitter's
     * OAuth calls are made with.
     */
    private final TwitterStandIn twitter = new TwitterStandIn(context.getString(R.string.twitter_consumer_key),
            context.getString(R.string.twitter_consumer_secret));

    @Test
    public void postScreenPostsThePhotoAndTweetsTheNoteWithItsLink() throws Exception {
        AppHost host = AppHost.start(web, twitter);
        try {
            File photo = photo(context.getFilesDir());
            logInWithTwitter(host);
            // The post screen as the timeline's share opens it.
            host.launch(new Intent(context, PostActivity.class)
                    .putExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME, photo.getPath())
                    .putExtra(PostActivity.EXTRA_NAME_POST_IN_POST_SCREEN, true));
            PostActivity post = (PostActivity) host.current();
            ((EditText) post.findViewById(R.id.photo_comment)).setText("Over the sea");
            // Clicking the switch adds the hashtag, which appears as " #galvitro" at the end of
            // the stored note.
            post.findViewById(R.id.switch_hash_tag).performClick();
            post.findViewById(R.id.btn_post).performClick();
            // The tweet carries the post's id, so once a tweet arrives the post read below already
            // exists.
            host.runUntil(() -> !twitter.tweets().isEmpty(), 20000);

            List<WebStandIn.Post> posts = web.posts();
            assertEquals("Over the sea #galvitro", posts.get(0).note);
            assertArrayEquals(Files.readAllBytes(photo.toPath()), posts.get(0).image);
            assertEquals(List.of("Over the sea #galvitro https://127.0.0.1:18080/s/" + posts.get(0).id),
                    twitter.tweets());
        } finally {
            host.stop();
        }
    }

    @Test
    public void photoSharedByAnotherAppWhileLoggedOutIsPostedAfterSigningUp() throws Exception {
        AppHost host = AppHost.start(web, twitter);
        try {
            File photo = photo(Environment.getExternalStorageDirectory());
            host.joinWifi("home");
            // Another app sends a photo; posting it asks for the log-in first.
            host.launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
            // The log-in is driven from the log-in start screen with the sign-up test's Twitter
            // helper. Because the account is new, the flow then reaches SignUpActivity.
            SignUpJobTest.logInWithTwitterFromLoginStart(host);
            host.runUntil(() -> host.current() instanceof SignUpActivity, 10000);
            AppAlbumJobTest.confirm(host);
            host.current().findViewById(R.id.btn_complete).performClick();
            // The log-in's way back reopens the viewer, which goes on to the post screen.
            host.runUntil(() -> host.current() instanceof PostActivity, 10000);
            host.current().findViewById(R.id.btn_post).performClick();
            host.runUntil(() -> !twitter.tweets().isEmpty(), 20000);

            List<WebStandIn.Post> posts = web.posts();
            assertArrayEquals(Files.readAllBytes(photo.toPath()), posts.get(0).image);
            // No note: the tweet says the default one.
            assertEquals(List.of(context.getString(R.string.text_note_default)
                    + " https://127.0.0.1:18080/s/" + posts.get(0).id), twitter.tweets());
        } finally {
            host.stop();
        }
    }

    @Test
    public void aShareWithoutAPhotoClosesTheShareScreen() throws Exception {
        AppHost host = AppHost.start();
        try {
            // The intent has a type but no EXTRA_STREAM, so there is no photo to share and the
            // screen is expected to finish on its own.
            Activity share = host.launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
            host.runUntil(share::isFinishing, 5000);
        } finally {
            host.stop();
        }
    }

    /**
     * A camera picture in the folder.
     */
    private File photo(File folder) throws Exception {
        File photo = new File(folder, "R0010001.JPG");
        // Creates the folder before copying into it. REPLACE_EXISTING lets a later call write over
        // an earlier copy in the same folder.
        folder.mkdirs();
        try (InputStream in = context.getAssets().open("samples/sample1.jpg")) {
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return photo;
    }

    /**
     * The state the Twitter sign-up leaves: an account of the web service made with a Twitter
     * account, which is also linked for sharing.
     */
    private void logInWithTwitter(AppHost host) throws Exception {
        host.joinWifi("home");
        OAuthAuthorization oauth = new OAuthAuthorization(ConfigurationContext.getInstance());
        oauth.setOAuthConsumer(context.getString(R.string.twitter_consumer_key),
                context.getString(R.string.twitter_consumer_secret));
        RequestToken request = oauth.getOAuthRequestToken(context.getString(R.string.login_scheme) + "://twitter");
        HttpURLConnection browser = (HttpURLConnection) new URL(request.getAuthenticationURL()).openConnection();
        browser.setInstanceFollowRedirects(false);
        AccessToken token = oauth.getOAuthAccessToken(request,
                Uri.parse(browser.getHeaderField("Location")).getQueryParameter("oauth_verifier"));
        ThetaApiConnector.signUp(token, "Taro");
        ThetaBaseActivity settings = (ThetaBaseActivity) host.launch(ShareSettingActivity.class);
        settings.saveAccessToken(ThetaApiConnector.postAccessToken(token));
        settings.saveLoginWithSNS(ThetaBaseActivity.SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_TWITTER);
        settings.setTwitterShareSetting(token, TwitterStandIn.SCREEN_NAME, TwitterStandIn.NAME);
    }
}
