/*
 * Launches the app through AppHost and waits for the shooting screen, then checks two results of
 * the launch. The first is the exact order of the screens that were opened. The second is that the
 * photo rows in the database match the bundled "samples" assets one for one, and that each row's
 * image file is present and not empty. host.stop() runs in the finally block, so the host is
 * stopped even when an assertion fails.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.standin.host.AppHost;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launch: the title screen copies the sample pictures into the app's storage and database, opens
 * the album, and the shooting screen once the camera answers.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void seedsSamplesOpensAlbumThenShootingScreen() throws Exception {
        AppHost host = AppHost.start();
        try {
            host.launch();
            // The 20000 ms limit covers copying the samples and waiting for the camera to answer;
            // the next assertion compares the whole class list, so an extra or reordered screen
            // fails.
            host.runUntil(() -> host.current() instanceof ShootingActivity, 20000);
            assertEquals(List.of(TimelineAlbumActivity.class, ShootingActivity.class),
                    host.screens().stream().map(Object::getClass).collect(Collectors.toList()));

            Context context = RuntimeEnvironment.getApplication();
            List<String> seeded = new ArrayList<>();
            for (Photo photo : new DBAdapter(context).selectPhotosInApp()) {
                seeded.add(photo.getImageFilePath());
                // getFileStreamPath resolves the stored name against the app's private files
                // directory; a missing file has length 0 and fails here.
                assertTrue(context.getFileStreamPath(photo.getImageFilePath()).length() > 0);
            }
            // Both lists are sorted by natural order so the comparison ignores database and asset
            // order; a duplicated or missing row still fails as a size or content mismatch.
            seeded.sort(null);
            List<String> samples = new ArrayList<>(List.of(context.getAssets().list("samples")));
            samples.sort(null);
            assertEquals(samples, seeded);
        } finally {
            host.stop();
        }
    }
}
