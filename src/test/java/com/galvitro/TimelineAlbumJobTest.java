package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.galvitro.db.DBAdapter;
import com.galvitro.standin.host.AppHost;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The timeline album: a sphere a row for each photo of the app, grouped by day; a tap opens the
 * viewer, a row's delete button deletes the photo, and the thumbnail switch opens the other album
 * and is remembered for the next launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineAlbumJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsOpensDeletesAndSwitchesToThumbnailsForNextLaunch() throws Exception {
        File older = AppAlbumJobTest.transferred(context, "R0010001.JPG", "2020-01-01T10:00:00+0000");
        File newer = AppAlbumJobTest.transferred(context, "R0010002.JPG", "2020-01-02T10:00:00+0000");
        AppHost host = AppHost.start();
        try {
            TimelineAlbumActivity timeline = (TimelineAlbumActivity) host.launch(TimelineAlbumActivity.class);
            ListView list = (ListView) timeline.findViewById(R.id.sphere_container);
            // Two days: a date row and a sphere row each, and the padding row.
            host.runUntil(() -> list.getAdapter().getCount() == 5
                    && !AppAlbumJobTest.shown(list, R.id.check_view).isEmpty(), 10000);
            // A pinch before any row is touched (the first finger below the list) zooms nothing.
            SphereGestureTest.pinch(timeline::dispatchTouchEvent, 200f, 1200f);

            AppAlbumJobTest.shown(list, R.id.check_view).get(0).performClick();
            host.runUntil(() -> host.current() instanceof AppSphereViewActivity, 10000);
            assertEquals(newer.getPath(), ((AppSphereViewActivity) host.current()).imageFilePath);
            host.current().finish();
            host.runUntil(() -> host.current() == timeline, 5000);

            // A row's delete dialog closed with back leaves that row out of the next deletion.
            list.setSelection(3);
            host.runUntil(() -> list.getLastVisiblePosition() >= 3, 5000);
            List<View> deleteButtons = AppAlbumJobTest.shown(list, R.id.timeline_delete);
            deleteButtons.get(deleteButtons.size() - 1).performClick();
            ShootingSteps.dialog(host).cancel();
            list.setSelection(0);
            host.runUntil(() -> list.getFirstVisiblePosition() == 0, 5000);
            AppAlbumJobTest.shown(list, R.id.timeline_delete).get(0).performClick();
            AppAlbumJobTest.confirm(host);
            host.runUntil(() -> list.getAdapter().getCount() == 3, 10000);
            assertFalse(newer.exists());
            assertNull(new DBAdapter(context).select(newer.getPath(), null, null));
            assertTrue(older.exists());

            AppAlbumJobTest.pick(host, (Toolbar) timeline.findViewById(R.id.toolbar_timeline), R.id.menu_thumbnail);
            host.runUntil(() -> host.current() instanceof AppAlbumActivity, 10000);
            assertEquals(1, host.screens().size());
        } finally {
            host.stop();
        }

        // The next launch (away from the camera) opens the thumbnail album.
        AppHost next = AppHost.start();
        try {
            next.joinWifi("HomeNetwork");
            next.launch();
            next.runUntil(() -> next.current() instanceof AppAlbumActivity, 20000);
        } finally {
            next.stop();
        }
    }
}
