/*
 * Drives the sphere viewer's share flow in the app under Robolectric. Each test registers
 * receiving activities in the shadow package manager, copies a sample JPEG to external storage and
 * records it in the album database. It then opens the picture in AppSphereViewActivity and taps
 * the share item. `shown` waits for each newly shown dialog and `choose` reads the latest list
 * dialog's labels before clicking a row. The tests then check the intent sent out of the app, the
 * trim screen opened for a large movie, or that no dialog survives a recreate, and every test
 * stops the host in `finally`.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.standin.host.AppHost;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Sharing to another app from the sphere viewer: the chooser lists the installed apps that take
 * the picture or movie (ACTION_SEND), a movie over 1 GB is warned about until the user says not
 * to, and the app chosen gets the file.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToAppJobTest {

    /**
     * The Robolectric application, shared by `install`, `photo` and `save` and used to resolve
     * string resources for the expected labels.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void photoGoesToTheFacebookAppChosen() throws Exception {
        AppHost host = AppHost.start();
        try {
            host.joinWifi("home");
            ComponentName facebookApp = install("com.facebook.katana", "Facebook", "image/*");
            File photo = photo("R0010001.JPG");
            save(photo, "JPG", null);
            viewAndShare(host, photo);
            // The share settings: post to Facebook.
            choose(2);
            // The second dialog lists only the apps that take the picture, read from the shadow
            // package manager.
            shown(host);
            assertEquals(List.of("Facebook"), choose(0));
            // The chosen app is started outside the app, so the test waits up to 5000 ms for the
            // host to record that intent.
            host.runUntil(() -> !host.outside().isEmpty(), 5000);

            Intent sent = host.outside().get(0);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // Compared with the component `install` returned, which shows the intent targets that
            // activity directly.
            assertEquals(facebookApp, sent.getComponent());
            assertEquals(Uri.fromFile(photo), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            host.stop();
        }
    }

    @Test
    public void movieOver1GbIsWarnedAboutUntilTheUserSaysNotTo() throws Exception {
        AppHost host = AppHost.start();
        try {
            host.joinWifi("home");
            // The phone plays movies (a minute long).
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            ComponentName youtube = install("com.google.android.youtube", "YouTube", "video/*");
            File still = photo("R0010002.JPG");
            File movie = new File(still.getParent(), "R0010002.MP4");
            try (RandomAccessFile file = new RandomAccessFile(movie, "rw")) {
                // 1024 × 1024 × 1024 + 1 = 1073741825 bytes, one byte over 1 GB, which is enough
                // to trigger the warning. `setLength` extends the file without the test writing
                // any data.
                file.setLength(1024L * 1024 * 1024 + 1);
            }
            // Saved with format MP4 and a video path, so the viewer treats the still as the
            // picture of a movie.
            save(still, "MP4", movie);

            viewAndShare(host, still);
            // The movie chooser has three rows: the resource label, the registered app's label and
            // the "others" label, so index 1 picks the registered app.
            assertEquals(List.of(context.getString(R.string.text_facebook), "YouTube", context.getString(R.string.others)),
                    choose(1));
            AlertDialog warning = shown(host);
            ((CheckBox) warning.findViewById(R.id.do_not_show_alert_again_checkbox)).setChecked(true);
            warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.runUntil(() -> host.current() instanceof TrimMovieActivity, 5000);
            assertEquals(Uri.fromFile(movie), host.current().getIntent().getData());
            // The trim screen gets the movie as its data and the chosen app in an extra, so it can
            // hand the result on.
            assertEquals(youtube, host.current().getIntent().getParcelableExtra("EXTRA_NAME_DESTINATION_COMPONENT"));

            // Once more: no warning now.
            host.current().onBackPressed();
            host.runUntil(() -> host.current() instanceof AppSphereViewActivity, 5000);
            // `share` itself waits for the chooser; reaching the trim screen right after
            // `choose(1)`, with no dialog answered, shows the choice was kept.
            share(host);
            choose(1);
            host.runUntil(() -> host.current() instanceof TrimMovieActivity, 5000);
        } finally {
            host.stop();
        }
    }

    @Test
    public void aChooserOpenWhenTheScreenIsRecreatedCloses() throws Exception {
        AppHost host = AppHost.start();
        try {
            host.joinWifi("home");
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            File still = photo("R0010003.JPG");
            File movie = new File(still.getParent(), "R0010003.MP4");
            // A one-byte movie, far under the limit, so the chooser opens with no warning.
            Files.write(movie.toPath(), new byte[1]);
            save(still, "MP4", movie);
            viewAndShare(host, still);
            host.recreate();
            // The host runs up to 5000 ms, settling after 500 ms, so the recreated activity can
            // finish restoring before the check.
            host.settle(500, 5000);
            assertNull(host.dialog());
        } finally {
            host.stop();
        }
    }

    /**
     * An app of another package whose activity takes ACTION_SEND of the type.
     */
    private ComponentName install(String packageName, String label, String type) throws Exception {
        // Exported, so another package's share intent may be resolved to it; the label becomes the
        // row text in the chooser.
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".ShareActivity";
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        ComponentName component = new ComponentName(packageName, activity.name);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component,
                new IntentFilter(Intent.ACTION_SEND, type));
        return component;
    }

    private File photo(String name) throws Exception {
        File folder = Environment.getExternalStorageDirectory();
        folder.mkdirs();
        File photo = new File(folder, name);
        try (InputStream in = context.getAssets().open("samples/sample1.jpg")) {
            // REPLACE_EXISTING keeps the copy from failing when a file of that name is already in
            // the folder.
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return photo;
    }

    /**
     * Puts the picture (of a movie) in the app's album.
     */
    private void save(File picture, String format, File movie) throws Exception {
        Photo photo = new Photo();
        photo.setImageFilePath(picture.getPath());
        photo.setObjectFormat(format);
        // A null movie leaves the video path empty, which marks a plain photo.
        photo.setVideoFileName(movie == null ? null : movie.getPath());
        photo.setCaptureDate(new Date());
        new DBAdapter(context).save(photo);
    }

    /**
     * Opens the picture in the sphere viewer and taps its share item.
     */
    private void viewAndShare(AppHost host, File photo) {
        // The extra carries the picture's path, which is what the viewer opens.
        host.launch(new Intent(context, AppSphereViewActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("SPHERE_IMAGE_FILENAME", photo.getPath()));
        share(host);
    }

    private static void share(AppHost host) {
        ((Toolbar) host.current().findViewById(R.id.toolbar_sphere)).getMenu()
                .performIdentifierAction(R.id.menu_timeline, 0);
        shown(host);
    }

    /**
     * The next dialog shown.
     */
    private static AlertDialog shown(AppHost host) {
        // Counting the dialogs first means a dialog that was already shown cannot satisfy the
        // wait; the latest must also still be showing.
        int before = ShadowDialog.getShownDialogs().size();
        host.runUntil(() -> ShadowDialog.getShownDialogs().size() > before
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the row at the position in the list dialog shown.
     *
     * @return the rows' labels
     */
    private static List<String> choose(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The labels are gathered before the click, because the click may dismiss the dialog
            // or open another.
            labels.add(adapter.getItem(i).toString());
        }
        // `performItemClick` returns true only when a click listener handled the row, so a dead
        // row fails here.
        assertTrue(list.performItemClick(null, position, position));
        return labels;
    }
}
