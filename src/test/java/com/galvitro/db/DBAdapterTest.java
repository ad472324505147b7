/*
 * Checks DBAdapter's photo table through save, select, check, like, delete and its ordered
 * queries. A row can be found by any of three keys (image path, app thumbnail name, camera
 * thumbnail name), passed positionally with the others null. A row with no image path counts as
 * still on the camera and stays out of every in-app query. Where capture dates tie, the order of
 * the saves decides the order of the rows.
 */
package com.galvitro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitro.entity.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo table the albums, the viewers and the little-planet service read and write.
 */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own adapter
     * on the application Robolectric sets up for that test.
     */
    private final DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());

    /**
     * Object format and serial number are fixed; only the three keys and the capture date vary
     * between rows.
     */
    private static Photo photo(String imageFilePath, String appThumb, String cameraThumb, String date) {
        Photo photo = new Photo();
        photo.setImageFilePath(imageFilePath);
        photo.setAppThumbFileName(appThumb);
        photo.setCameraThumbFileName(cameraThumb);
        photo.setObjectFormat("JPG");
        photo.setCaptureDate(date);
        photo.setSerialNumber("10010001");
        return photo;
    }

    private static List<String> paths(List<Photo> photos) {
        List<String> paths = new ArrayList<>();
        for (Photo photo : photos) {
            paths.add(photo.getImageFilePath());
        }
        return paths;
    }

    @Test
    public void saveUpdatesTheRowAKeyFindsAndDeleteRemovesIt() throws Exception {
        // Listed from the camera: only the camera thumbnail is known.
        db.save(photo(null, null, "camera_thumbs_1R1.JPG", "2020-01-01T10:00:00+0000"));
        assertEquals(0, db.numberOfPhotosInApp());
        // Transferred: the same row gets its image path and app thumbnail.
        db.save(photo("/p/R1.JPG", "camera_thumbs_1R1.JPG", "camera_thumbs_1R1.JPG",
                "2020-01-01T10:00:00+0000"));
        assertEquals(1, db.numberOfPhotosInApp());
        Photo saved = db.select("/p/R1.JPG", null, null);
        // The argument order is image path, app thumbnail, camera thumbnail; the same photo id
        // comes back whichever key is given.
        assertEquals(saved.getPhotoId(), db.select(null, null, "camera_thumbs_1R1.JPG").getPhotoId());
        assertEquals(saved.getPhotoId(), db.select(null, "camera_thumbs_1R1.JPG", null).getPhotoId());
        assertTrue(db.check(null, null, "camera_thumbs_1R1.JPG"));
        assertEquals(1, db.like(DBAdapter.COL_IMAGE_FILEPATH, "R1").size());
        // like returns null, not an empty list, when no row matches, so a caller must test for
        // null before reading a size.
        assertNull(db.like(DBAdapter.COL_IMAGE_FILEPATH, "R2"));

        db.delete("/p/R1.JPG", null, null);
        assertFalse(db.check("/p/R1.JPG", null, "camera_thumbs_1R1.JPG"));
        // A row that is gone cannot be deleted again.
        try {
            // A second delete of the same key throws IOException rather than doing nothing.
            db.delete("/p/R1.JPG", null, null);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void viewerStepsThroughPhotosInAppByDateThenId() throws Exception {
        db.save(photo("/p/a.JPG", null, null, "2020-01-01T10:00:00+0000"));
        db.save(photo("/p/b.JPG", null, null, "2020-01-02T10:00:00+0000"));
        db.save(photo("/p/c.JPG", null, null, "2020-01-02T10:00:00+0000"));
        // Still on the camera only: not in the app, so the viewer skips it.
        db.save(photo(null, null, "camera_thumbs_1d.JPG", "2020-01-01T12:00:00+0000"));

        // b and c share a capture date, so their order comes from the photo id, which follows the
        // order of the saves; the camera-only row dated between a and b is skipped.
        assertEquals("/p/b.JPG", db.selectNewPhoto("/p/a.JPG").getImageFilePath());
        assertEquals("/p/c.JPG", db.selectNewPhoto("/p/b.JPG").getImageFilePath());
        assertNull(db.selectNewPhoto("/p/c.JPG"));
        assertEquals("/p/b.JPG", db.selectOldPhoto("/p/c.JPG").getImageFilePath());
        assertEquals("/p/a.JPG", db.selectOldPhoto("/p/b.JPG").getImageFilePath());
        assertNull(db.selectOldPhoto("/p/a.JPG"));
        // A path with no row gives null rather than an exception.
        assertNull(db.selectOldPhoto("/p/gone.JPG"));
        assertEquals(3, db.selectPhotosInApp().size());
    }

    @Test
    public void littlePlanetWorkListSkipsDoneAndCameraOnlyPhotosNewestFirst() throws Exception {
        db.save(photo("sample.jpg", null, null, "2017-08-31T00:00:00+0000"));
        db.save(photo("/p/R1.JPG", "camera_thumbs_1R1.JPG", "camera_thumbs_1R1.JPG",
                "2020-01-01T10:00:00+0000"));
        db.save(photo("/p/R2.JPG", "little_planet_thumbs_1R2.JPG", "camera_thumbs_1R2.JPG",
                "2020-01-03T10:00:00+0000"));
        db.save(photo(null, null, "camera_thumbs_1R3.JPG", "2020-01-04T10:00:00+0000"));

        // R2 is left out because its app thumbnail already carries the little-planet name, and R3
        // because it has no image path. The rest come newest first, and sample.jpg is kept even
        // with no app thumbnail.
        List<Photo> work = db.selectCircleThumbInApp();
        List<String> expected = new ArrayList<>();
        expected.add("/p/R1.JPG");
        expected.add("sample.jpg");
        assertEquals(expected, paths(work));
    }
}
