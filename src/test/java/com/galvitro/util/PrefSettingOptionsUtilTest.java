package com.galvitro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvitro.camera.settingvalue.AppSleepDelay;
import com.galvitro.camera.settingvalue.AppVideoCodec;
import com.galvitro.camera.settingvalue.AppVideoSize;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.FileFormat;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shooting and movie options the app keeps in its preferences and sends to the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefSettingOptionsUtilTest {

    private static final String S = ThetaController.THETA_MODEL_NAME;
    private static final String V = ThetaController.THETA_V_MODEL_NAME;

    private static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
    }

    @Test
    public void shootingOptionsStartAtDefaultsAndDropValuesNoChoiceHolds() {
        Options first = PrefSettingOptionsUtil.loadShootingOptions(pref());
        assertEquals(Integer.valueOf(2), first.getExposureProgram());
        assertEquals(Integer.valueOf(5376), first.getFileFormat().getWidth());
        assertEquals(Integer.valueOf(8), first.getCaptureInterval());
        assertEquals(Integer.valueOf(600), first.getCompositeShootingTime());
        assertEquals(Integer.valueOf(400), first.getIso());
        assertEquals(Double.valueOf(0.004), first.getShutterSpeed());

        // Stored values the camera does not take: a movie format, an ISO and a shutter speed no
        // choice names.
        pref().edit().putString("SHARED_PREFERENCE_KEY_OPTIONS", "{\"exposureProgram\":1,\"iso\":65,"
                + "\"shutterSpeed\":0.3,\"fileFormat\":{\"type\":\"mp4\",\"width\":1920,\"height\":960}}").commit();
        Options stored = PrefSettingOptionsUtil.loadShootingOptions(pref());
        assertEquals(Integer.valueOf(1), stored.getExposureProgram());
        assertEquals(Integer.valueOf(400), stored.getIso());
        assertEquals(Double.valueOf(0.004), stored.getShutterSpeed());
        assertEquals("jpeg", stored.getFileFormat().getType());
    }

    @Test
    public void updateTakesWhatTheExposureProgramUses() {
        // ISO priority on the S: ISO 64 is a V speed, so the default is stored; the compensation
        // is taken, the filter is not.
        PrefSettingOptionsUtil.updateShootingOptions(pref(), new Options().setExposureProgram(9).setIso(64)
                .setExposureCompensation(0.7).setFilter("hdr").setCaptureInterval(20), S);
        Options iso = PrefSettingOptionsUtil.loadShootingOptions(pref());
        assertEquals(Integer.valueOf(400), iso.getIso());
        assertEquals(Double.valueOf(0.7), iso.getExposureCompensation());
        assertEquals("off", iso.getFilter());
        assertEquals(Integer.valueOf(20), iso.getCaptureInterval());
        PrefSettingOptionsUtil.updateShootingOptions(pref(), new Options().setExposureProgram(9).setIso(64), V);
        assertEquals(Integer.valueOf(64), PrefSettingOptionsUtil.loadShootingOptions(pref()).getIso());

        // Shutter priority: 1 s is a manual-only speed and becomes the default; what is sent to
        // the camera for that program carries no ISO and the filter off.
        PrefSettingOptionsUtil.updateShootingOptions(pref(), new Options().setExposureProgram(4).setShutterSpeed(1.0), S);
        Options set = PrefSettingOptionsUtil.createSetOptions(pref(), S);
        assertEquals(Integer.valueOf(4), set.getExposureProgram());
        assertEquals(Double.valueOf(0.004), set.getShutterSpeed());
        assertNull(set.getIso());
        assertEquals("off", set.getFilter());
        assertEquals(Integer.valueOf(20), set.getCaptureInterval());
    }

    @Test
    public void cameraOptionsStoredWithoutASleepDelayTakeTheDefault() {
        pref().edit().putString("SHARED_PREFERENCE_KEY_CAMERA_OPTIONS", "{\"shutterVolume\":100}").commit();
        Options camera = PrefSettingOptionsUtil.loadCameraOptions(pref(), V);
        assertEquals(Integer.valueOf(AppSleepDelay.DEFAULT.getSleepDelay()), camera.getSleepDelay());
        assertEquals(Integer.valueOf(AppSleepDelay.DEFAULT.getOffDelay(V)), camera.getOffDelay());
    }

    @Test
    public void movieOptionsFollowTheModel() {
        InfoResponseBody v = new InfoResponseBody();
        v.setModel(V);
        v.setFirmwareVersion("2.30.1");
        Options movie = PrefSettingOptionsUtil.loadMovieOptions(pref(), v);
        assertEquals(Integer.valueOf(3840), movie.getFileFormat().getWidth());
        assertEquals(AppVideoCodec.movieCodecH264, movie.getFileFormat().getCodec());
        assertEquals("normal", movie.getGain());
        assertEquals("none", movie.getVideoStitching());
        assertEquals(Integer.valueOf(300), movie.getMaxRecordableTime());
        // OSC 2 names the mode "video" (OSC 1 "_video").
        assertEquals("video", movie.getCaptureMode());

        PrefSettingOptionsUtil.updateMovieOptions(pref(), new Options()
                .setFileFormat(new FileFormat("mp4", 1920, 960, AppVideoCodec.movieCodecH264)).setGain("megavolume"), v);
        assertEquals(AppVideoSize.QUALITY_V_LOW.getId(), pref().getInt("SHARED_PREFERENCE_KEY_MOVIE_IMAGE_SIZE", -1));
        assertEquals("megavolume", PrefSettingOptionsUtil.loadMovieOptions(pref(), v).getGain());

        // The same stored options on an S: its default size, no codec, no gain, no stitching
        // change, no colour temperature.
        InfoResponseBody s = new InfoResponseBody();
        s.setModel(S);
        s.setFirmwareVersion("01.82");
        Options onS = PrefSettingOptionsUtil.loadMovieOptions(pref(), s);
        assertEquals(Integer.valueOf(1080), onS.getFileFormat().getHeight());
        assertNull(onS.getFileFormat().getCodec());
        assertNull(onS.getGain());
        assertNull(onS.getColorTemperature());
    }
}
