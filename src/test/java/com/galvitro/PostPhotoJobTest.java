package com.galvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.galvitro.api.ThetaApiConnector;
import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.standin.facebook.FacebookStandIn;
import com.galvitro.standin.host.AppHost;
import com.galvitro.standin.web.WebStandIn;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Posting a photo: from the sphere viewer's share menu through the post screen to the upload
 * (initiate, the picture and its metadata stored in object storage, complete, post created), and
 * the post's page opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PostPhotoJobTest {

    @Test
    public void sharesThePhotoAsAPostAndOpensIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebStandIn web = new WebStandIn();
        FacebookStandIn facebook = new FacebookStandIn(context.getString(R.string.facebook_app_id));
        AppHost host = AppHost.start(web, facebook);
        try {
            host.joinWifi("home");
            File photo = new File(context.getFilesDir(), "R0010001.JPG");
            try (InputStream in = context.getAssets().open("samples/sample1.jpg")) {
                // Files.copy without a copy option throws if the target already exists, so this
                // step needs a files folder that does not yet hold the picture.
                Files.copy(in, photo.toPath());
            }
            // A picture the app keeps, as the album lists it.
            Photo kept = new Photo();
            kept.setImageFilePath(photo.getAbsolutePath());
            kept.setCaptureDate("2024-05-01T07:00:00+0900");
            kept.setObjectFormat("JPG");
            new DBAdapter(context).save(kept);
            logIn(host, facebook);

            Activity viewer = host.launch(new Intent(context, AppSphereViewActivity.class)
                    .putExtra("SPHERE_IMAGE_FILENAME", photo.getAbsolutePath()));
            Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.toolbar_sphere);
            // Runs the toolbar's timeline item as if the user had tapped it, which opens the
            // choice dialog waited for below.
            toolbar.getMenu().performIdentifierAction(R.id.menu_timeline, 0);
            host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing(), 5000);
            // The photo as it is, without the view's composition.
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            choices.performItemClick(choices.getChildAt(1), 1, 1);
            host.runUntil(() -> host.current() instanceof PostActivity, 10000);

            Activity post = host.current();
            ((EditText) post.findViewById(R.id.photo_comment)).setText("Morning at the lake");
            post.findViewById(R.id.btn_post).performClick();
            // Posting finishes the post screen and returns to the same viewer instance, which then
            // shows its success status.
            host.runUntil(() -> host.current() == viewer && viewer.findViewById(R.id.post_status_succeeded).isShown(), 20000);

            WebStandIn.Post created = web.posts().get(0);
            assertEquals("Morning at the lake", created.note);
            assertEquals("public", created.privacy);
            assertArrayEquals(Files.readAllBytes(photo.toPath()), created.image);
            viewer.findViewById(R.id.post_status_succeeded).performClick();
            // Tapping the status hands an intent to something outside the app. host.outside()
            // collects those intents, and the last one is the page that was opened.
            host.runUntil(() -> !host.outside().isEmpty(), 5000);
            String page = host.outside().get(host.outside().size() - 1).getDataString();
            assertEquals("https://127.0.0.1:18080/s/" + created.id, page);
            assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
        } finally {
            host.stop();
        }
    }

    /**
     * The user has an account of the web service (made with a Facebook login) and is logged in.
     */
    private static void logIn(AppHost host, FacebookStandIn facebook) throws Exception {
        // Order matters here: signUp creates the account, the same token is then passed to
        // postAccessToken, and the result is stored through a launched screen's saveAccessToken.
        String token = facebook.logIn();
        ThetaApiConnector.signUp(token, "Taro");
        ThetaBaseActivity settings = (ThetaBaseActivity) host.launch(ShareSettingActivity.class);
        settings.saveAccessToken(ThetaApiConnector.postAccessToken(token));
    }
}
