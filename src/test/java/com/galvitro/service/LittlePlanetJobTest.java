/*
 * Runs the LittlePlanet service against three saved photo rows, one of whose files is deleted
 * first, and checks the rows and files it leaves. The photo helper writes a small JPEG into
 * Photo.EXTERNAL_PHOTO_DIR and saves a row whose app and camera thumbnail names are the same
 * camera-thumb name. The test then keeps an AppHost running until only one row is still listed by
 * selectCircleThumbInApp.
 */
package com.galvitro.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.standin.host.AppHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The little-planet service: for each photo of the app still showing the camera's thumbnail it
 * writes a little-planet thumbnail into the app's files and records it as the photo's app
 * thumbnail, one photo a pass, newest first; a photo whose file is gone gets none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LittlePlanetJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DBAdapter db = new DBAdapter(context);

    private File photo(String name, String date) throws Exception {
        File file = new File(Photo.EXTERNAL_PHOTO_DIR, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is 128 x 64, so width is twice the height.
            Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo photo = new Photo();
        photo.setImageFilePath(file.getPath());
        // Giving the app thumbnail the camera thumbnail's name makes the row look like it still
        // shows the camera's thumbnail; the 10010001 part reappears in the expected little-planet
        // name.
        photo.setAppThumbFileName(Photo.CAMERA_THUMB_PREFIX + "10010001" + name);
        photo.setCameraThumbFileName(Photo.CAMERA_THUMB_PREFIX + "10010001" + name);
        photo.setObjectFormat(Photo.FORMAT_TYPE_PHOTO);
        photo.setCaptureDate(date);
        db.save(photo);
        return file;
    }

    @Test
    public void makesAndRecordsLittlePlanetThumbnails() throws Exception {
        File gone = photo("R0010001.JPG", "2020-01-01T10:00:00+0000");
        File older = photo("R0010002.JPG", "2020-01-02T10:00:00+0000");
        File newer = photo("R0010003.JPG", "2020-01-03T10:00:00+0000");
        // The file goes after its row is saved, so that row has no image to render.
        gone.delete();
        AppHost host = AppHost.start();
        try {
            context.startService(new Intent(context, LittlePlanet.class));
            // The wait ends once two of the three rows have dropped out of the list, or when
            // runUntil's 20000 limit runs out.
            host.runUntil(() -> db.selectCircleThumbInApp().size() == 1, 20000);
            for (File file : new File[]{older, newer}) {
                // The row is selected by image path, with the other two lookup arguments null.
                String thumb = db.select(file.getPath(), null, null).getAppThumbFileName();
                assertEquals("little_planet_thumbs_10010001" + file.getName(), thumb);
                Bitmap planet = BitmapFactory.decodeFile(context.getFileStreamPath(thumb).getPath());
                // The output is square, 210 pixels a side, although the source is 2:1.
                assertEquals(210, planet.getWidth());
                assertEquals(210, planet.getHeight());
            }
            // The single row left in the list is the one whose file was deleted.
            assertEquals(gone.getPath(), db.selectCircleThumbInApp().get(0).getImageFilePath());
        } finally {
            host.stop();
        }
    }
}
