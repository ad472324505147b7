package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.galvitro.standin.host.AppHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Opening a photo or a movie of the phone's gallery: the album's gallery menu asks for the file
 * type, the system picker (played here) hands back a media store URI, and the app opens the
 * photo viewer or the movie viewer on the file behind it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectGalleryContentJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Chooses the file type in the album's gallery menu and answers the picker with the URI.
     */
    private static Activity pick(AppHost host, AppAlbumActivity album, int type, Uri picked) {
        AppAlbumJobTest.pick(host, (Toolbar) album.findViewById(R.id.toolbar_app), R.id.menu_more_gallery);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(types.getChildAt(type), type, type);
        int asked = host.outside().size();
        host.runUntil(() -> host.outside().size() > asked, 5000);
        Intent request = host.outside().get(asked);
        assertEquals(Intent.ACTION_PICK, request.getAction());
        Activity select = host.current();
        shadowOf(select).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        return select;
    }

    /**
     * Back from a viewer, the picker opens again; the user leaves it.
     */
    private static void leavePicker(AppHost host, Activity select) {
        int asked = host.outside().size();
        host.runUntil(() -> host.outside().size() > asked, 5000);
        shadowOf(select).receiveResult(host.outside().get(asked), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void picksAPhotoAndAMovieAndAsksAgainForAFileThatIsGone() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        File photo = new File(dcim, "pano.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File movie = MovieSphereViewJobTest.dualFisheyeMovie(new File(dcim, "movie.mp4"));
        File gone = new File(dcim, "gone.jpg");
        AppHost host = AppHost.start();
        try {
            Uri photoUri = host.mediaStore().add(photo, "image/jpeg");
            Uri movieUri = host.mediaStore().add(movie, "video/mp4");
            Uri goneUri = host.mediaStore().add(gone, "image/jpeg");
            MovieSphereViewJobTest.playable(movieUri);
            AppAlbumActivity album = (AppAlbumActivity) host.launch(AppAlbumActivity.class);

            Activity select = pick(host, album, 0, photoUri);
            host.runUntil(() -> host.current() instanceof GallerySphereViewActivity, 10000);
            assertEquals(photo.getPath(), ((GallerySphereViewActivity) host.current()).imageFilePath);
            host.current().finish();
            leavePicker(host, select);
            host.runUntil(() -> host.current() == album, 10000);

            select = pick(host, album, 1, movieUri);
            host.runUntil(() -> host.current() instanceof MovieSphereViewActivity, 10000);
            assertEquals(movieUri, host.current().getIntent().getData());
            host.current().finish();
            leavePicker(host, select);
            host.runUntil(() -> host.current() == album, 10000);

            // A picked file that is gone: the app says so and opens the picker again.
            select = pick(host, album, 0, goneUri);
            leavePicker(host, select);
            assertEquals(context.getString(R.string.err_data_corrupt), ShadowToast.getTextOfLatestToast());
            host.runUntil(() -> host.current() == album, 10000);
        } finally {
            host.stop();
        }
    }
}
