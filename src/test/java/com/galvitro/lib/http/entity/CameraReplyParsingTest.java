/*
 * Checks that camera JSON replies, decoded by a Gson that reads Date fields through
 * DateTimeZoneAdapter, fill the list-files results and the state body the way the screens read
 * them. The first test decodes a two-entry listFiles reply. While it runs, the default time zone
 * is pinned to UTC and then restored. The second test decodes two state replies that differ only
 * in fingerprint and capture status, then compares them through CameraState.
 */
package com.galvitro.lib.http.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvitro.lib.http.json.DateTimeZoneAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Camera replies as ThetaConnector parses them (its Gson, with the DateTimeZoneAdapter) into the
 * entities the album and shooting screens read.
 */
public class CameraReplyParsingTest {

    /**
     * Both tests share this one Gson, and Date is the only type given an adapter here.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateTimeZoneAdapter()).create();

    @Test
    public void listFilesReplyGivesTheAlbumEntries() {
        // The default zone is JVM-wide, so it is saved here and put back in the finally block;
        // otherwise later tests in the same JVM would run in UTC.
        TimeZone zone = TimeZone.getDefault();
        // The assertion below expects 11:05:18, the camera's wall-clock time, not the 02:05:18
        // that the +09:00 offset would give in UTC; a fixed zone keeps the formatted value the
        // same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            ListAllResponseBody.Results results = GSON.fromJson("{\"name\":\"camera.listFiles\","
                    + "\"state\":\"done\",\"results\":{\"entries\":[{\"name\":\"R0010015.JPG\","
                    + "\"fileUrl\":\"http://127.0.0.1/files/100RICOH/R0010015.JPG\",\"size\":4051440,"
                    + "\"dateTimeZone\":\"2015:07:10 11:05:18+09:00\",\"width\":5376,\"height\":2688,"
                    + "\"isProcessed\":true},{\"name\":\"R0010016.MP4\","
                    + "\"uri\":\"100RICOH/R0010016.MP4\",\"size\":20000000,"
                    + "\"dateTimeZone\":\"2015:07:10 11:06:00+09:00\",\"width\":1920,"
                    + "\"_recordTime\":12}],\"totalEntries\":7,\"continuationToken\":\"2\"}}",
                    ListAllResponseBody.class).getResults();

            assertEquals(7, results.getTotalEntries());
            assertEquals("2", results.getContinuationToken());
            Entry photo = results.getEntries().get(0);
            // The reply has no format field, so JPG can only come from the entry's name or URL.
            assertEquals("JPG", photo.getFileFormat());
            // The photo entry gives fileUrl and the video entry gives uri; the assertions read
            // both back through getUri.
            assertEquals("http://127.0.0.1/files/100RICOH/R0010015.JPG", photo.getUri());
            assertEquals(4051440L, photo.getSize());
            assertEquals(5376, photo.getWidth());
            // The photo entry has no _recordTime, which leaves the Integer null rather than 0.
            assertNull(photo.getRecordTime());
            assertEquals("2015:07:10 11:05:18",
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(photo.getDateTime()));
            // The video entry has no height or isProcessed, and it still decodes.
            Entry video = results.getEntries().get(1);
            assertEquals("MP4", video.getFileFormat());
            assertEquals("100RICOH/R0010016.MP4", video.getUri());
            // The record time is boxed, so the expected value is boxed too, to compare as objects.
            assertEquals(Integer.valueOf(12), video.getRecordTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void stateRepliesGiveTheShootingScreenItsChanges() {
        // The two %s slots are the fingerprint suffix, then the capture status; every other field
        // is shared, so only those two differ between the replies.
        String reply = "{\"fingerprint\":\"FIG_%s\",\"state\":{\"batteryLevel\":0.67,"
                + "\"_batteryState\":\"charging\",\"_captureStatus\":\"%s\",\"_recordedTime\":0,"
                + "\"_recordableTime\":0,\"_latestFileUrl\":\"http://127.0.0.1/files/100RICOH/R0010015.JPG\","
                + "\"_cameraError\":[],\"_pluginRunning\":false}}";
        StateResponseBody idle = GSON.fromJson(String.format(reply, "0001", "idle"), StateResponseBody.class);
        StateResponseBody shooting = GSON.fromJson(String.format(reply, "0002", "shooting"), StateResponseBody.class);

        assertEquals("FIG_0001", idle.getFingerprint());
        // With a delta of 0, the decoded 0.67 must equal the float literal exactly.
        assertEquals(0.67f, idle.getState().getBatteryLevel(), 0f);
        assertEquals("http://127.0.0.1/files/100RICOH/R0010015.JPG", idle.getState().getLatestFileUri());
        // Both states get the same image-mode options, so the capture mode itself is unchanged
        // between them.
        Options image = new Options().setCaptureMode("image");
        // Going from idle to shooting must report CHANGE_CAPTURE_STATUS.
        assertEquals(CameraState.ChangedStatus.CHANGE_CAPTURE_STATUS,
                new CameraState(idle, image).checkCameraStatus(new CameraState(shooting, image)));
    }
}
