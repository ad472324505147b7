package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The camera's album (CameraAlbumActivity): it lists the camera's files with the thumbnails it
 * keeps, transfers several, or one that it then opens, into the phone's pictures with database
 * rows, deletes on the camera, deletes after a transfer when the setting says so, and converts a
 * dual-fisheye movie on the camera with progress until the user cancels. A finished movie
 * transfer goes on to the poster frame (dualfisheye/PosterFrameCreator), which draws the first
 * frame through an EGL context that Robolectric does not have (EGL10Manager.createContext): the
 * movie arrives, its poster is not made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraAlbumJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void takePicture(AppHost host, CameraStandIn camera) {
        int taken = ShootingSteps.fileNames(camera).size();
        camera.execute("camera.takePicture", new JsonObject());
        host.runUntil(() -> ShootingSteps.fileNames(camera).size() > taken, 10000);
    }

    private static void recordVideo(AppHost host, CameraStandIn camera) {
        camera.execute("camera.setOptions", JsonParser.parseString(
                "{\"options\":{\"captureMode\":\"video\"}}").getAsJsonObject());
        camera.execute("camera.startCapture", new JsonObject());
        host.settle(2000, 2000);
        camera.execute("camera.stopCapture", new JsonObject());
        camera.execute("camera.setOptions", JsonParser.parseString(
                "{\"options\":{\"captureMode\":\"image\"}}").getAsJsonObject());
    }

    /**
     * Opens the camera's album the way the user does: launch, back from the shooting screen to the
     * album, the camera tab.
     */
    private static CameraAlbumActivity openCameraAlbum(AppHost host, int files) {
        host.launch();
        host.runUntil(() -> host.current() instanceof ShootingActivity, 20000);
        host.current().finish();
        host.runUntil(() -> host.current() instanceof TimelineAlbumActivity, 10000);
        host.current().findViewById(R.id.linear_layout_nav_bar_camera_image).performClick();
        host.runUntil(() -> host.current() instanceof CameraAlbumActivity, 20000);
        CameraAlbumActivity album = (CameraAlbumActivity) host.current();
        host.runUntil(() -> thumbs(album).size() == files, 20000);
        return album;
    }

    private static List<View> thumbs(CameraAlbumActivity album) {
        return AppAlbumJobTest.shown(album.getWindow().getDecorView(), R.id.circle_thumb);
    }

    @Test
    public void listsTransfersSeveralDeletesOnCameraAndAfterTransfer() throws Exception {
        AppHost host = AppHost.start();
        try {
            CameraStandIn camera = host.camera();
            takePicture(host, camera);
            takePicture(host, camera);
            takePicture(host, camera);
            recordVideo(host, camera);
            CameraAlbumActivity album = openCameraAlbum(host, 4);
            Toolbar toolbar = (Toolbar) album.findViewById(R.id.toolbar_camera);
            DBAdapter db = new DBAdapter(context);
            // Newest first: the video, then the pictures; each with the thumbnail it got.
            assertEquals(List.of("VID_0004.MP4", "IMG_0003.JPG", "IMG_0002.JPG", "IMG_0001.JPG"), ShootingSteps.fileNames(camera));
            assertTrue(context.getFileStreamPath("camera_thumbs_10010001IMG_0001.JPG").length() > 0);
            assertTrue(context.getFileStreamPath("camera_thumbs_10010001VID_0004.JPG").length() > 0);

            thumbs(album).get(2).performLongClick();
            thumbs(album).get(3).performClick();
            AppAlbumJobTest.pick(host, toolbar, R.id.menu_transfer);
            host.runUntil(() -> !ThumbListBaseActivity.isTransfer && thumbs(album).size() == 2, 20000);
            for (String name : List.of("IMG_0001.JPG", "IMG_0002.JPG")) {
                Photo row = db.select(null, null, "camera_thumbs_10010001" + name);
                assertTrue(row.getImageFilePath(), row.getImageFilePath().startsWith(Photo.EXTERNAL_PHOTO_DIR));
                assertTrue(new File(row.getImageFilePath()).length() > 0);
            }
            // The tabs: transferred, all, and back to the new ones.
            album.findViewById(R.id.camera_already_transfered_thumbs).performClick();
            assertEquals(2, thumbs(album).size());
            album.findViewById(R.id.camera_all_thumbs).performClick();
            assertEquals(4, thumbs(album).size());
            album.findViewById(R.id.camera_not_transfered_thumbs).performClick();
            assertEquals(2, thumbs(album).size());

            // The video is deleted on the camera.
            thumbs(album).get(0).performLongClick();
            AppAlbumJobTest.pick(host, toolbar, R.id.menu_delete);
            AppAlbumJobTest.confirm(host);
            host.runUntil(() -> thumbs(album).size() == 1, 10000);
            assertEquals(List.of("IMG_0003.JPG", "IMG_0002.JPG", "IMG_0001.JPG"), ShootingSteps.fileNames(camera));
            assertNull(db.select(null, null, "camera_thumbs_10010001VID_0004.JPG"));

            // A tap transfers one picture and opens it; with the setting on, it leaves the camera.
            context.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", true).commit();
            thumbs(album).get(0).performClick();
            host.runUntil(() -> host.current() instanceof CameraSphereViewActivity, 20000);
            String transferred = db.like(DBAdapter.COL_IMAGE_FILEPATH, "IMG_0003").get(0).getImageFilePath();
            assertEquals(transferred, ((CameraSphereViewActivity) host.current()).imageFilePath);
            assertTrue(new File(transferred).length() > 0);
            assertEquals(List.of("IMG_0002.JPG", "IMG_0001.JPG"), ShootingSteps.fileNames(camera));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aNoFreeSpaceErrorStaysShownWhenTheScreenIsRecreated() throws Exception {
        AppHost host = AppHost.start();
        try {
            String message = context.getString(R.string.text_fail_to_transfer_size_over);
            openCameraAlbum(host, 0).showNoFreeSpaceDialog();
            host.runUntil(() -> host.screen().contains(message), 5000);
            host.recreate();
            host.runUntil(() -> host.screen().contains(message), 5000);
        } finally {
            host.stop();
        }
    }

    @Test
    public void convertsADualFisheyeMovieWithProgressUntilCancelled() throws Exception {
        AppHost host = AppHost.start();
        try {
            CameraStandIn camera = host.camera();
            recordVideo(host, camera);
            CameraAlbumActivity album = openCameraAlbum(host, 1);
            thumbs(album).get(0).performClick();
            // The camera's 2K movie: the top/bottom correction is offered before converting.
            host.runUntil(() -> host.dialog() != null && host.dialog().findViewById(R.id.correction_transform) != null, 5000);
            host.dialog().findViewById(R.id.correction_transform).performClick();
            host.runUntil(() -> "converting".equals(camera.state().getAsJsonObject("state").get("_captureStatus").getAsString())
                    && host.screen().contains("%"), 10000);

            // The close button asks whether to cancel; the user does.
            Toolbar toolbar = (Toolbar) album.findViewById(R.id.toolbar_camera);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
            host.runUntil(() -> host.dialog() instanceof AlertDialog, 5000);
            ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.runUntil(() -> !ThumbListBaseActivity.isTransfer, 20000);
            assertEquals("idle", camera.state().getAsJsonObject("state").get("_captureStatus").getAsString());
            assertEquals(1, thumbs(album).size());
            assertNull(new DBAdapter(context).select(null, null, "camera_thumbs_10010001VID_0001.JPG").getImageFilePath());
        } finally {
            host.stop();
        }
    }
}
