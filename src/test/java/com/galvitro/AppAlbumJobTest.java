/*
 * Drives AppAlbumActivity through an AppHost under Robolectric with native graphics. Files and
 * database rows are made first, by transferred or MovieSphereViewJobTest.transferredMovie; then
 * the host starts, the album is launched, and runUntil waits for the expected number of shown
 * thumbnails before anything is tapped. shown, pick and confirm are static so that
 * CameraAlbumJobTest can reuse them to find visible views, choose toolbar items once the menu
 * exists and accept the latest dialog. Both tests stop their host in a finally block, so a failed
 * assertion still shuts it down.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.standin.host.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The album of the photos and movies in the app (AppAlbumActivity, on ThumbListBaseActivity): it
 * lists the database's photos and movies with their thumbnails, opens one in the viewer, selects
 * and deletes (files and row gone) and switches to the timeline album.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppAlbumJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Test-side database access, used after deletions to check that the rows are really gone and
     * not just removed from the list.
     */
    private final DBAdapter db = new DBAdapter(context);

    /**
     * A photo transferred from the camera: a small 2:1 JPEG in the pictures folder, the camera's
     * thumbnail in the app's files, and its row.
     */
    static File transferred(Context context, String name, String date) throws Exception {
        // The picture goes under Photo.EXTERNAL_PHOTO_DIR, and its parent folders are made first
        // because a fresh run may not have them.
        File file = new File(Photo.EXTERNAL_PHOTO_DIR, name);
        file.getParentFile().mkdirs();
        // One 64 by 32 bitmap serves twice: once as the JPEG body, and once compressed as PNG into
        // the app's private files under the prefixed thumbnail name.
        Bitmap image = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String thumb = Photo.CAMERA_THUMB_PREFIX + name;
        try (FileOutputStream out = context.openFileOutput(thumb, Context.MODE_PRIVATE)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Photo photo = new Photo();
        photo.setImageFilePath(file.getPath());
        // The same file name is set as both the app and the camera thumbnail; the capture date is
        // what the tests vary to set the album's order.
        photo.setAppThumbFileName(thumb);
        photo.setCameraThumbFileName(thumb);
        photo.setObjectFormat(Photo.FORMAT_TYPE_PHOTO);
        photo.setCaptureDate(date);
        // A new DBAdapter is made here because the helper is static and has only the context, not
        // the test's db field.
        new DBAdapter(context).save(photo);
        return file;
    }

    /**
     * The shown views of that id under the view.
     */
    static List<View> shown(View view, int id) {
        // Walks the tree depth first, parent before children, so the list follows layout order. A
        // view counts only if its id matches and isShown is true, which also needs every ancestor
        // to be visible.
        List<View> found = new ArrayList<>();
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /**
     * Picks the toolbar's menu item once the screen's menu holds it.
     */
    static void pick(AppHost host, Toolbar toolbar, int id) {
        // Menu items exist only after the screen has built its menu, so the lookup is polled for
        // up to 5000 ms before performIdentifierAction fires the item as a tap would.
        host.runUntil(() -> toolbar.getMenu().findItem(id) != null, 5000);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    static void confirm(AppHost host) {
        // Presses the positive button of the dialog that ShootingSteps.dialog returns, accepting
        // the confirmation opened by the delete item.
        ShootingSteps.dialog(host).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsOpensSelectsDeletesAndSwitchesToTimeline() throws Exception {
        // The photo is dated one day and the movie the next, so newest-first order puts the movie
        // at index 0 and the photo at index 1.
        File first = transferred(context, "R0010001.JPG", "2020-01-01T10:00:00+0000");
        File movie = MovieSphereViewJobTest.transferredMovie(context, "R0010002", "2020-01-02T10:00:00+0000");
        AppHost host = AppHost.start();
        try {
            AppAlbumActivity album = (AppAlbumActivity) host.launch(AppAlbumActivity.class);
            View root = album.getWindow().getDecorView();
            // Thumbnails load asynchronously, so the test waits up to 10000 ms for both to be
            // shown before touching them.
            host.runUntil(() -> shown(root, R.id.circle_thumb).size() == 2, 10000);

            // Newest first; a tap opens the viewer on that photo.
            shown(root, R.id.circle_thumb).get(1).performClick();
            host.runUntil(() -> host.current() instanceof AppSphereViewActivity, 10000);
            // Index 1 is the older photo, so the viewer must hold that file's path.
            assertEquals(first.getPath(), ((AppSphereViewActivity) host.current()).imageFilePath);
            // Finishing the viewer returns to the same album instance, which the later steps keep
            // using through root.
            host.current().finish();
            host.runUntil(() -> host.current() == album, 5000);

            // The movie shows its length; long press selects it, delete confirms.
            assertEquals("00:03", ((TextView) shown(root, R.id.record_time).get(0)).getText().toString());
            assertTrue(shown(root, R.id.circle_thumb).get(0).performLongClick());
            pick(host, (Toolbar) album.findViewById(R.id.toolbar_app), R.id.menu_delete);
            confirm(host);
            host.runUntil(() -> shown(root, R.id.circle_thumb).size() == 1, 10000);
            assertFalse(movie.exists());
            // Deleting removes the movie's file, the app file of that name and its database row,
            // while the photo's file stays.
            assertFalse(context.getFileStreamPath("10010001_0_R0010002.JPG").exists());
            assertNull(db.select("10010001_0_R0010002.JPG", null, null));
            assertTrue(first.exists());

            // Switching to the timeline is also recorded in the shared preferences flag, which is
            // read once the timeline screen is current.
            pick(host, (Toolbar) album.findViewById(R.id.toolbar_app), R.id.menu_timeline);
            host.runUntil(() -> host.current() instanceof TimelineAlbumActivity, 10000);
            assertTrue(context.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
                    .getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_HAS_SHOWN_TIMELINE_LAST_TIME, false));
        } finally {
            host.stop();
        }
    }

    @Test
    public void selectionTogglesByTapAndSelectAllAndEndsWithBack() throws Exception {
        // Three photos, each dated a day after the one before; newest first, index 1 is R0010002,
        // the one whose file is deleted later.
        transferred(context, "R0010001.JPG", "2020-01-01T10:00:00+0000");
        File gone = transferred(context, "R0010002.JPG", "2020-01-02T10:00:00+0000");
        transferred(context, "R0010003.JPG", "2020-01-03T10:00:00+0000");
        AppHost host = AppHost.start();
        try {
            AppAlbumActivity album = (AppAlbumActivity) host.launch(AppAlbumActivity.class);
            View root = album.getWindow().getDecorView();
            host.runUntil(() -> shown(root, R.id.circle_thumb).size() == 3, 10000);
            // The thumbnail views are captured once and reused after each selection change, which
            // works only while the list is not rebuilt.
            List<View> thumbs = shown(root, R.id.circle_thumb);
            Toolbar toolbar = (Toolbar) album.findViewById(R.id.toolbar_app);

            // A long press starts selection mode with index 0; taps then toggle items, and the
            // title counts them: 2 after the first tap on index 1, then 1 when it is tapped again.
            thumbs.get(0).performLongClick();
            thumbs.get(1).performClick();
            assertEquals("2 selected", album.getTitle().toString());
            thumbs.get(1).performClick();
            assertEquals("1 selected", album.getTitle().toString());
            // With one item selected, select all selects all three and shows three check marks;
            // picking it a second time clears every mark, and the title goes back to its prompt.
            pick(host, toolbar, R.id.menu_select_all);
            assertEquals("3 selected", album.getTitle().toString());
            assertEquals(3, shown(root, R.id.check_mark).size());
            pick(host, toolbar, R.id.menu_select_all);
            assertEquals("Select items", album.getTitle().toString());
            assertEquals(0, shown(root, R.id.check_mark).size());

            thumbs.get(2).performClick();
            // Back with one item selected leaves selection mode and empties the checked list, but
            // the album stays open. selectMode is static, so it is checked on the class.
            album.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(ThumbListBaseActivity.selectMode);
            assertTrue(album.checkedThumbList.isEmpty());
            assertFalse(album.isFinishing());

            // A photo whose file is gone is not opened: the album says so and drops it.
            gone.delete();
            thumbs.get(1).performClick();
            assertEquals(context.getString(R.string.error_file_not_found), ShadowToast.getTextOfLatestToast());
            host.runUntil(() -> shown(root, R.id.circle_thumb).size() == 2, 10000);
            // The row lookup by the deleted path returns null, so dropping the photo reaches the
            // database, not only the shown list.
            assertNull(db.select(gone.getPath(), null, null));
            assertEquals(album, host.current());
        } finally {
            host.stop();
        }
    }
}
