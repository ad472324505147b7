/*
 * Drives the photo viewers through AppHost, which launches screens and waits with runUntil for a
 * condition within a limit given in milliseconds. Each test first writes photos into the app's
 * storage with AppAlbumJobTest.transferred, each with its own timestamp, so the order of the
 * photos by time is fixed. It then opens a viewer with an ACTION_VIEW intent that names one photo.
 * It checks the fields the viewer keeps (imageFilePath, file, renderer) and the result it returns
 * on finish. Each test stops the host in a finally block, so a failed assertion does not leave the
 * host running.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ListView;

import com.galvitro.db.DBAdapter;
import com.galvitro.sphere.SplitPattern;
import com.galvitro.standin.host.AppHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo viewers (on SphereViewBaseActivity): the app's viewer steps between the app's photos,
 * deletes one and changes the view; the camera's and the external app's viewers open the photo
 * they are given. The sphere itself is drawn by opengl/OpenGLRenderer on the GLSurfaceView's
 * thread, which needs an EGL context that Robolectric does not have: the viewers get as far as
 * handing the photo to the renderer (setupForView, changeTexture).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SphereViewJobTest {

    /**
     * The Robolectric application, shared by the photo files, the sensor setup and the database
     * checks of both tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent every viewer here is opened with: ACTION_VIEW with the photo's path under
     * SPHERE_IMAGE_FILENAME.
     */
    private static Intent view(Context context, Class<? extends Activity> viewer, File photo) {
        return new Intent(context, viewer).setAction(Intent.ACTION_VIEW)
                .putExtra("SPHERE_IMAGE_FILENAME", photo.getPath());
    }

    @Test
    public void appViewerStepsDeletesAndChangesToVrView() throws Exception {
        // Three photos a day apart; opening the middle one gives the viewer one neighbour on each
        // side.
        File first = AppAlbumJobTest.transferred(context, "R0010001.JPG", "2020-01-01T10:00:00+0000");
        File second = AppAlbumJobTest.transferred(context, "R0010002.JPG", "2020-01-02T10:00:00+0000");
        File third = AppAlbumJobTest.transferred(context, "R0010003.JPG", "2020-01-03T10:00:00+0000");
        // A phone with a rotation sensor offers the VR views.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        AppHost host = AppHost.start();
        try {
            AppSphereViewActivity viewer = (AppSphereViewActivity) host.launch(view(context, AppSphereViewActivity.class, second));
            // A condition that is already true, with a short limit, lets work queued by the launch
            // run once before the checks.
            host.runUntil(() -> true, 100);
            assertTrue(viewer.findViewById(R.id.btn_old).isEnabled());
            // Stepping newer from the middle photo lands on the third, the newest, so the newer
            // button must then be disabled.
            viewer.findViewById(R.id.btn_new).performClick();
            assertEquals(third.getPath(), viewer.imageFilePath);
            assertFalse(viewer.findViewById(R.id.btn_new).isEnabled());

            Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar_sphere)).getMenu();
            // The toolbar menu is filled after the layout, so the test waits for three items
            // before it performs item 2, the delete.
            host.runUntil(() -> menu.size() == 3, 5000);
            ((MenuBuilder) menu).performItemAction(menu.getItem(2), 0);
            AppAlbumJobTest.confirm(host);
            // The newest is gone; the viewer shows the one before it.
            host.runUntil(() -> second.getPath().equals(viewer.imageFilePath), 10000);
            // Deleting removes both the file and its database row, and leaves the other photos in
            // place.
            assertFalse(third.exists());
            assertNull(new DBAdapter(context).select(third.getPath(), null, null));
            assertTrue(first.exists());

            viewer.findViewById(R.id.btn_vr_bottom).performClick();
            host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
            ListView views = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Item 2 of the view list is the two-pane VR split, which also turns on keep-screen-on
            // for the window.
            views.performItemClick(views.getChildAt(2), 2, 2);
            assertEquals(SplitPattern.VRTwoPane, viewer.renderer.getSplitPattern());
            assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

            // The album learns which photo was shown last and that one was deleted.
            viewer.finish();
            // The test reads the result from the shadow after finish, since that is where the
            // viewer's setResult ends up.
            assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
            Intent result = shadowOf(viewer).getResultIntent();
            assertEquals(second.getPath(), result.getStringExtra("EXTRA_NAME_LAST_OPENED_IMAGE_FILE_PATH"));
            assertTrue(result.getBooleanExtra("EXTRA_NAME_PHOTO_DELETED", false));
        } finally {
            host.stop();
        }
    }

    @Test
    public void cameraAndExternalViewersOpenTheirPhotoAndAGoneOneIsCleanedUp() throws Exception {
        File photo = AppAlbumJobTest.transferred(context, "R0010001.JPG", "2020-01-01T10:00:00+0000");
        File gone = AppAlbumJobTest.transferred(context, "R0010002.JPG", "2020-01-02T10:00:00+0000");
        AppHost host = AppHost.start();
        try {
            CameraSphereViewActivity camera = (CameraSphereViewActivity) host.launch(
                    view(context, CameraSphereViewActivity.class, photo));
            // Lets the camera viewer's queued setup run before its state is read.
            host.runUntil(() -> true, 100);
            assertFalse(camera.isFinishing());
            // The camera viewer stays open and keeps the exact File it was given.
            assertEquals(photo, camera.file);
            camera.finish();

            // The photo's file is deleted while its database row remains. The viewer opened on it
            // finishes at once, shows the not-found toast, marks its own intent as deleted and
            // drops the row.
            gone.delete();
            Activity missing = host.launch(view(context, CameraSphereViewActivity.class, gone));
            assertTrue(missing.isFinishing());
            assertEquals(context.getString(R.string.error_file_not_found), ShadowToast.getTextOfLatestToast());
            assertTrue(missing.getIntent().getBooleanExtra("EXTRA_NAME_PHOTO_DELETED", false));
            assertNull(new DBAdapter(context).select(gone.getPath(), null, null));

            // Another app shares the photo: it opens, and posting starts with the log-in.
            host.joinWifi("HomeNetwork");
            // A share has no viewer class in the intent; the app's handler for image/jpeg with an
            // EXTRA_STREAM Uri opens it.
            host.launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
            host.runUntil(() -> host.current() instanceof LoginStartActivity, 10000);
            // The viewer stays first on the screen stack, with the log-in screen over it.
            ExternalApplicationSphereViewActivity external = (ExternalApplicationSphereViewActivity) host.screens().get(0);
            // The expected file is the canonical form of the shared path, not the File as written.
            assertEquals(photo.getCanonicalFile(), external.file);
        } finally {
            host.stop();
        }
    }
}
