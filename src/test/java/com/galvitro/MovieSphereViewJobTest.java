package com.galvitro;

import static com.galvitro.Mp4Boxes.box;
import static com.galvitro.Mp4Boxes.concat;
import static com.galvitro.Mp4Boxes.lensTable;
import static com.galvitro.Mp4Boxes.sensorRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.SeekBar;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.standin.host.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The movie viewer: a transferred dual-fisheye movie opens from its photo in the app's viewer,
 * plays, pauses and seeks, and sharing it from the timeline takes it to the trimming screen.
 * Robolectric's MediaPlayer decodes nothing: it is told the movie's length and plays it on the
 * clock, with no video size, so the viewer keeps its own share menu hidden (a width of 0 counts as
 * unconvertible in MovieConvertBlackList); the
 * sphere (movie/PrimeRenderer) draws on the GLSurfaceView's thread, which needs an EGL context
 * Robolectric does not have. The trimming screen's player is prepared by its renderer on that
 * thread too (view/trimmovie/EquirectangularMovieRenderer.onSurfaceCreated), so trimming stops
 * before its player is ready and MP4Creator's MediaCodec work is not reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieSphereViewJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a small 3-second dual-fisheye movie: its moov holds the length and the lens tables and
     * accelerometer stream of the camera (udta RDT1, RDT2, RDT5); it has no frames.
     */
    static File dualFisheyeMovie(File file) throws IOException {
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mvhd);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(1000);
        d.writeInt(3000);
        d.writeInt(0x00010000);
        d.writeShort(0x0100);
        d.write(new byte[10]);
        for (int m : new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) {
            d.writeInt(m);
        }
        d.write(new byte[24]);
        d.writeInt(1);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), concat(box("ftyp", "isom".getBytes(), new byte[4]),
                box("moov", box("mvhd", mvhd.toByteArray()), box("udta", box("RDT1", lensTable(0, 0)),
                        box("RDT2", lensTable(0, 0)), box("RDT5", sensorRecords(30, new int[] {0, 100, 0}))))));
        return file;
    }

    /**
     * A dual-fisheye movie transferred from the camera: the movie in the phone's movies, its poster
     * frame in the app's files (the row's image), and its row.
     *
     * @return the movie
     */
    static File transferredMovie(Context context, String name, String date) throws Exception {
        File movie = dualFisheyeMovie(new File(Photo.EXTERNAL_MOVIE_DIR, name + ".MP4"));
        String poster = "10010001_0_" + name + ".JPG";
        try (FileOutputStream out = context.openFileOutput(poster, Context.MODE_PRIVATE)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo row = new Photo();
        row.setImageFilePath(poster);
        row.setVideoFileName(movie.getPath());
        row.setVideoPlayTime(3);
        row.setObjectFormat(Photo.FORMAT_TYPE_MOVIE);
        row.setCaptureDate(date);
        new DBAdapter(context).save(row);
        return movie;
    }

    /**
     * Tells Robolectric's MediaPlayer the length of the movie at that URI (3 s, as written), opened
     * by URI or, for a file, by path.
     */
    static void playable(Uri movie) {
        ShadowMediaPlayer.MediaInfo length = new ShadowMediaPlayer.MediaInfo(3000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), movie), length);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), length);
    }

    @Test
    public void opensFromItsTimelinePhotoPlaysPausesSeeksAndGoesToTrimming() throws Exception {
        File movie = transferredMovie(context, "R0010001", "2020-01-01T10:00:00+0000");
        playable(Uri.fromFile(movie));
        AppHost host = AppHost.start();
        try {
            TimelineAlbumActivity timeline = (TimelineAlbumActivity) host.launch(TimelineAlbumActivity.class);
            host.runUntil(() -> !AppAlbumJobTest.shown(timeline.getWindow().getDecorView(), R.id.check_view).isEmpty(), 10000);
            AppAlbumJobTest.shown(timeline.getWindow().getDecorView(), R.id.check_view).get(0).performClick();
            host.runUntil(() -> host.current() instanceof AppSphereViewActivity, 10000);
            AppSphereViewActivity photo = (AppSphereViewActivity) host.current();
            host.runUntil(() -> photo.findViewById(R.id.btn_movie_transition).isShown(), 5000);
            photo.findViewById(R.id.btn_movie_transition).performClick();
            host.runUntil(() -> host.current() instanceof MovieSphereViewActivity, 10000);
            MovieSphereViewActivity viewer = (MovieSphereViewActivity) host.current();
            assertEquals(Uri.fromFile(movie), viewer.getIntent().getData());
            host.runUntil(() -> viewer.getMoviePlayer().isPrepared(), 5000);

            viewer.findViewById(R.id.movie_play).performClick();
            host.runUntil(() -> viewer.getMoviePlayer().getCurrentPosition() >= 500, 5000);
            viewer.findViewById(R.id.movie_pause).performClick();
            int paused = viewer.getMoviePlayer().getCurrentPosition();
            host.settle(300, 1000);
            assertEquals(paused, viewer.getMoviePlayer().getCurrentPosition());
            // The user drags the position bar to 2 s.
            SeekBar seek = (SeekBar) viewer.findViewById(R.id.movie_seek);
            SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(seek);
            drag.onProgressChanged(seek, 2000, true);
            drag.onStopTrackingTouch(seek);
            host.runUntil(() -> viewer.getMoviePlayer().getCurrentPosition() == 2000, 5000);
            viewer.finish();
            photo.finish();
            host.runUntil(() -> host.current() == timeline, 10000);

            // Sharing the movie from its timeline row: another app, after trimming.
            AppAlbumJobTest.shown(timeline.getWindow().getDecorView(), R.id.timeline_share).get(0).performClick();
            host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing(), 5000);
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int others = choices.getCount() - 1;
            choices.performItemClick(choices.getChildAt(others), others, others);
            host.runUntil(() -> host.current() instanceof TrimMovieActivity, 10000);
            assertEquals(Uri.fromFile(movie), host.current().getIntent().getData());
            assertTrue(movie.exists());
        } finally {
            host.stop();
        }
    }
}
