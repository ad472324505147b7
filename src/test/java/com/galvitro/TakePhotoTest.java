/*
 * Checks that a still photo is taken and stored. AppHost launches the app to the shooting screen,
 * the shutter is pressed, and the test waits for the camera viewer. ThetaController's image list
 * is then read from the camera, and its single entry is matched by file name to a new photo row
 * whose file must hold data.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.Entry;
import com.galvitro.standin.host.AppHost;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Take a still photo: the shooting screen's shutter makes the camera take a picture, which the
 * camera then lists; the transfer screen copies it into the app's storage with a database row and
 * opens it in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {

    @Test
    public void shutterTransfersTheNewPictureIntoTheApp() throws Exception {
        AppHost host = AppHost.start();
        try {
            host.launch();
            host.runUntil(() -> host.current() instanceof ShootingActivity, 20000);
            Context context = RuntimeEnvironment.getApplication();
            // Counting before the shot lets the check ask for exactly one more row, whatever the
            // database already held.
            int before = new DBAdapter(context).selectPhotosInApp().size();

            host.current().findViewById(R.id.btn_shutter).performClick();
            // The test takes the camera viewer opening as the sign that the transfer has finished.
            host.runUntil(() -> host.current() instanceof CameraSphereViewActivity, 30000);

            List<Entry> listed = ThetaController.getInstance(context)
                    .listFiles(10, false, "image", null, 0).getResults().getEntries();
            // One image on the camera means entry 0 is the picture the shutter took.
            assertEquals(1, listed.size());
            List<Photo> photos = new DBAdapter(context).selectPhotosInApp();
            assertEquals(before + 1, photos.size());
            Photo taken = null;
            // If no row carries the entry's name, taken stays null and assertNotNull fails.
            for (Photo photo : photos) {
                if (listed.get(0).getName().equals(photo.getFileName())) {
                    taken = photo;
                }
            }
            assertNotNull(taken);
            // The path serves as the failure message; a length above zero shows the bytes were
            // copied, not just a row written.
            assertTrue(taken.getImageFilePath(), new File(taken.getImageFilePath()).length() > 0);
        } finally {
            host.stop();
        }
    }
}
