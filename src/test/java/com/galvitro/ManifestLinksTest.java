/*
 * Resolves intents through the package manager against the app's manifest and checks that each one
 * reaches exactly one activity, by its fully qualified class name. resolve does the lookup and the
 * count check; view wraps a URI string in an ACTION_VIEW intent for it. The schemes come from
 * string resources, so the test follows whatever values those resources hold.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The links the app builds for itself (the login redirect to <login_scheme>://<ACTIVITY_PATH>,
 * Twitter's callback, movies on the app's scheme) and the launcher and share intents reach the
 * screens that read them.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestLinksTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String resolve(Intent intent) {
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        // Zero matches or several ambiguous matches both fail; the intent's text is the failure
        // message.
        assertEquals(intent.toString(), 1, found.size());
        // The activity's fully qualified class name, compared as a plain string.
        return found.get(0).activityInfo.name;
    }

    private String view(String uri) {
        return resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void appLinksAndSystemIntentsReachTheirScreens() {
        // On the login scheme, only the host and path choose the activity: twitter, setting/share
        // and sphere/galleryview each map to a different screen; the query parameters only show
        // that they are accepted.
        String login = context.getString(R.string.login_scheme);
        assertEquals("com.galvitro.TwitterActivity",
                view(login + "://twitter?returnActivity=post&oauth_verifier=v"));
        assertEquals("com.galvitro.ShareSettingActivity", view(login + "://setting/share"));
        assertEquals("com.galvitro.GallerySphereViewActivity",
                view(login + "://sphere/galleryview?SPHERE_IMAGE_FILENAME=/sdcard/a.jpg"));
        // Movies use the separate app_scheme resource, with "." as host and /m/ as the path
        // prefix.
        assertEquals("com.galvitro.MovieSphereViewActivity",
                view(context.getString(R.string.app_scheme) + "://./m/movie1"));
        // A send intent carries only a MIME type and no data URI.
        assertEquals("com.galvitro.ExternalAppShareActivity",
                resolve(new Intent(Intent.ACTION_SEND).setType("image/jpeg")));
        // setPackage restricts the launcher query to this app, so launcher activities of other
        // installed packages don't count toward the single match.
        assertEquals("com.galvitro.TitleActivity", resolve(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName())));
    }
}
