/*
 * Tests FileUtil and StorageUtility against Robolectric's file system and the app's DBAdapter. The
 * first test checks transfer paths built from a file name and capture time, the numbered names
 * used when a path is taken, and some name and MIME helpers. The second test saves a photo row and
 * a movie row, removes their files, and checks what checkFileExists, deleteExternalImageFile and
 * deletedFileCleanUp do with them. The third test checks canSavedToDevice against the reported
 * capacity.
 */
package com.galvitro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Where transferred files go and under which names, whether they are still there, and whether
 * there is room for them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void transferNamesTakeTheCaptureTimeAndANumberWhenTaken() throws Exception {
        Photo photo = new Photo();
        photo.setFileName("R0010001.JPG");
        photo.setObjectFormat(Photo.FORMAT_TYPE_PHOTO);
        // The capture time 2020-01-02 03:04:05 becomes the suffix _20200102030405, inserted before
        // the extension.
        photo.setCaptureDate(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse("20200102030405"));
        String path = photo.generateObjectFilePath();
        assertEquals(Photo.EXTERNAL_PHOTO_DIR + "R0010001_20200102030405.JPG", path);
        // The capture date stays the same and only the name and format change; a movie path goes
        // under EXTERNAL_MOVIE_DIR.
        photo.setFileName("R0010002.MP4");
        photo.setObjectFormat(Photo.FORMAT_TYPE_MOVIE);
        assertEquals(Photo.EXTERNAL_MOVIE_DIR + "R0010002_20200102030405.MP4", photo.generateObjectFilePath());

        // Nothing exists at path yet, so the path comes back unchanged.
        assertEquals(path, FileUtil.generateAvailableFilePath(path, 0));
        // The parent directories must be made first, because createNewFile throws an IOException
        // when they are missing.
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        String second = Photo.EXTERNAL_PHOTO_DIR + "R0010001_20200102030405_1.JPG";
        // With the base name taken, _1 is inserted before the extension; once _1 is taken too, the
        // next free number, _2, follows.
        assertEquals(second, FileUtil.generateAvailableFilePath(path, 0));
        new File(second).createNewFile();
        assertEquals(Photo.EXTERNAL_PHOTO_DIR + "R0010001_20200102030405_2.JPG",
                FileUtil.generateAvailableFilePath(path, 0));

        assertEquals(FileUtil.MIME_TYPE_JPEG, FileUtil.getMimeType("a.jpeg"));
        assertEquals(FileUtil.MIME_TYPE_MP4, FileUtil.getMimeType("/x/R1.MP4"));
        // An extension with no known type gives the empty string, not null.
        assertEquals("", FileUtil.getMimeType("R1.DNG"));
        assertEquals("R1", FileUtil.getRemoveExtentionForFileName("R1.JPG"));
        assertEquals("R1.JPG", FileUtil.getFileNameForPath("/x/100CAMER/R1.JPG"));
        // getFileUriForPath depends on the connection status, so OSC1_CONNECTED is set here and
        // reset in the finally block; under it, the result keeps only the folder and the file
        // name.
        ThetaController.setConnectStatus(ConnectOscApiStatus.OSC1_CONNECTED);
        try {
            assertEquals("100CAMER/R1.JPG", FileUtil.getFileUriForPath("/x/100CAMER/R1.JPG"));
        } finally {
            ThetaController.setConnectStatus(ConnectOscApiStatus.UNCONNECTED);
        }
    }

    @Test
    public void aFileThatIsGoneIsNotFoundAndItsRowIsCleanedUp() throws Exception {
        DBAdapter db = new DBAdapter(context);
        File jpeg = new File(context.getExternalFilesDir(null), "R1.JPG");
        jpeg.createNewFile();
        Photo still = new Photo();
        still.setImageFilePath(jpeg.getPath());
        // Equal thumbnail names mark the still as showing the camera's thumbnail.
        still.setAppThumbFileName("camera_thumbs_1R1.JPG");
        still.setCameraThumbFileName("camera_thumbs_1R1.JPG");
        still.setObjectFormat(Photo.FORMAT_TYPE_PHOTO);
        still.setCaptureDate("2020-01-01T10:00:00+0000");
        db.save(still);
        // A movie is found by its movie file; its image path names the poster in app storage.
        File mp4 = new File(context.getExternalFilesDir(null), "R2.MP4");
        mp4.createNewFile();
        Photo movie = new Photo();
        // The image path here is a bare name, not a file on disk.
        movie.setImageFilePath("1_0_R2.JPG");
        movie.setAppThumbFileName("little_planet_thumbs_R2.JPG");
        movie.setVideoFileName(mp4.getPath());
        movie.setObjectFormat(Photo.FORMAT_TYPE_MOVIE);
        movie.setCaptureDate("2020-01-01T11:00:00+0000");
        db.save(movie);
        // The still is found through its file on disk, and the movie through its existing video
        // file; a path with no row is reported missing.
        assertTrue(FileUtil.checkFileExists(context, jpeg.getPath()));
        assertTrue(FileUtil.checkFileExists(context, "1_0_R2.JPG"));
        assertFalse(FileUtil.checkFileExists(context, "/not/in/the/database.JPG"));

        // The first delete removes the file and gives true; the second finds nothing and gives
        // false.
        assertTrue(FileUtil.deleteExternalImageFile(context, jpeg.getPath()));
        assertFalse(FileUtil.deleteExternalImageFile(context, jpeg.getPath()));
        assertFalse(FileUtil.checkFileExists(context, jpeg.getPath()));
        mp4.delete();
        // Deleting the MP4 alone makes the movie count as gone, although its image path never
        // named that file.
        assertFalse(FileUtil.checkFileExists(context, "1_0_R2.JPG"));

        // The still is still on the camera: its row stays without the local names. The movie's
        // row goes.
        FileUtil.deletedFileCleanUp(context, jpeg.getPath());
        FileUtil.deletedFileCleanUp(context, "1_0_R2.JPG");
        // The still's row is looked up by camera thumbnail name, because its image path is now
        // null.
        Photo kept = db.select(null, null, "camera_thumbs_1R1.JPG");
        assertNull(kept.getImageFilePath());
        assertNull(kept.getAppThumbFileName());
        // A lookup by the movie's old image path now finds no row.
        assertNull(db.select("1_0_R2.JPG", null, null));
    }

    @Test
    public void deviceStorageTakesOnlyWhatFitsInItsFreeSpace() {
        // Capacity is read once here and then compared with the sizes passed below.
        long free = StorageUtility.getDeviceStorageCapacity();
        assertTrue(free > 0);
        // 1 KiB fits.
        assertTrue(StorageUtility.canSavedToDevice(1024));
        // A size equal to all of the free space does not fit.
        assertFalse(StorageUtility.canSavedToDevice(free));
        // The largest long must also give false.
        assertFalse(StorageUtility.canSavedToDevice(Long.MAX_VALUE));
    }
}
