package com.galvitro.sns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.facebook.AccessToken;
import com.galvitro.R;
import com.galvitro.entity.Facebook;
import com.galvitro.standin.StandInTls;
import com.galvitro.standin.facebook.FacebookStandIn;
import com.galvitro.util.OnProgressListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chunked upload of a movie to Facebook's me/videos: start with the size, the chunks the
 * server asks for in order, finish with the description.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookVideoUploaderTest {

    @Test
    public void sendsTheChunksTheServerAsksForAndFailsWithoutLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String appId = context.getString(R.string.facebook_app_id);
        StandInTls.installTrust();
        FacebookStandIn facebook = new FacebookStandIn(appId);
        facebook.start(FacebookStandIn.DEFAULT_PORT);
        try {
            // Two whole 1 MiB chunks and a part one.
            byte[] movie = new byte[2 * 1024 * 1024 + 1000];
            new Random(1).nextBytes(movie);
            File file = File.createTempFile("movie", ".mp4");
            Files.write(file.toPath(), movie);
            final List<Double> progress = new ArrayList<>();
            OnProgressListener listener = new OnProgressListener() {
                @Override
                public void onProgress(double ratio) {
                    progress.add(ratio);
                }
            };

            // Not logged in: every call is refused, and after its retries the upload gives up.
            AccessToken.setCurrentAccessToken(null);
            try {
                FacebookVideoUploader.uploadAndWait(file, "My movie", listener);
                fail();
            } catch (FacebookVideoUploader.UploadException expected) {
                assertTrue(progress.isEmpty());
            }

            AccessToken.setCurrentAccessToken(new AccessToken(facebook.logIn(), appId,
                    FacebookStandIn.USER_ID, null, null, null, null, null, null));
            FacebookVideoUploader.uploadAndWait(file, "My movie", listener);

            assertEquals(1, facebook.videos().size());
            assertEquals("My movie", facebook.videos().get(0).description);
            assertArrayEquals(movie, facebook.videos().get(0).data);
            assertEquals(1d / movie.length, progress.get(0), 0);
            assertEquals(1d, progress.get(progress.size() - 1), 0);
        } finally {
            // The SDK's login outlives the test's application: log out.
            Facebook.logout();
            facebook.stop();
        }
    }
}
