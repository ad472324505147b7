/*
 * Posts a bundled sample image to a local FacebookStandIn server through Facebook.postPhoto and
 * checks what that server received. The SDK is given a token from the server's login. The first
 * sample asset is copied into a temporary file and posted, and the main looper is pumped until the
 * success callback lands. The test then checks the caption, the spherical flag and the bytes, and
 * that a missing file is refused with no second post.
 */
package com.galvitro.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.galvitro.R;
import com.galvitro.standin.StandInTls;
import com.galvitro.standin.facebook.FacebookStandIn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Posting a spherical photo to the user's Facebook timeline with the Graph API.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Test
    public void postPhotoSendsThePictureAsSphericalWithTheMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String appId = context.getString(R.string.facebook_app_id);
        StandInTls.installTrust();
        FacebookStandIn facebook = new FacebookStandIn(appId);
        facebook.start(FacebookStandIn.DEFAULT_PORT);
        try {
            // The token string comes from the server's logIn; setting it as the current token
            // makes the SDK's later Graph requests carry it.
            AccessToken.setCurrentAccessToken(new AccessToken(facebook.logIn(), appId,
                    FacebookStandIn.USER_ID, null, null, null, null, null, null));
            File picture = File.createTempFile("sphere", ".jpg");
            try (InputStream in = context.getAssets().open("samples/" + context.getAssets().list("samples")[0])) {
                Files.copy(in, picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // A one-element array lets the anonymous callback hand its response back to the test.
            final GraphResponse[] answer = new GraphResponse[1];

            Facebook.postPhoto("Over the sea", picture.getPath(), new FacebookCallback<GraphResponse>() {
                @Override
                public void onSuccess(GraphResponse response) {
                    answer[0] = response;
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            });
            // Runs at most 500 rounds of 20 ms, about ten seconds, and each round idles the main
            // looper so callbacks posted to it run. onCancel and onError store nothing, so only a
            // success ends the wait early.
            for (int i = 0; i < 500 && answer[0] == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertNull(answer[0].getError());
            assertEquals(1, facebook.photos().size());
            assertEquals("Over the sea", facebook.photos().get(0).caption);
            assertTrue(facebook.photos().get(0).spherical);
            assertArrayEquals(Files.readAllBytes(picture.toPath()), facebook.photos().get(0).data);
            // A picture that is gone is refused before anything is sent.
            try {
                // The null callback is never reached: the missing file throws
                // FileNotFoundException from the call itself, and the unchanged count shows
                // nothing was posted.
                Facebook.postPhoto("Gone", new File(picture.getParent(), "gone.jpg").getPath(), null);
                fail();
            } catch (FileNotFoundException expected) {
                assertEquals(1, facebook.photos().size());
            }
        } finally {
            // The SDK's login outlives the test's application: log out.
            Facebook.logout();
            facebook.stop();
        }
    }
}
