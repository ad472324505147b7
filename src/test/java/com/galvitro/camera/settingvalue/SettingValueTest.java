package com.galvitro.camera.settingvalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.FileFormat;

import org.junit.Test;

/**
 * The conversions between the camera's option values and the choices the setting screens show.
 */
public class SettingValueTest {

    private static final String S = ThetaController.THETA_MODEL_NAME;
    private static final String V = ThetaController.THETA_V_MODEL_NAME;

    @Test
    public void exposureChoicesFollowProgramAndModel() {
        // The mode button cycles auto (2), ISO (9), shutter (4), manual (1); a value the camera
        // does not name starts from auto.
        assertEquals(AppExposureProgram.PRIORITY_ISO, AppExposureProgram.getNext(2));
        assertEquals(AppExposureProgram.AUTO, AppExposureProgram.getNext(1));
        assertEquals(AppExposureProgram.FULL_MANUAL, AppExposureProgram.getPrev(2));
        assertEquals(AppExposureProgram.PRIORITY_ISO, AppExposureProgram.getNext(7));

        // Shutter priority offers 1/8 s and faster, down to 1/6400 on the S and 1/25000 on the V;
        // manual also offers up to 60 s.
        java.util.List<AppShutterSpeed> shutter = AppShutterSpeed.getEnabledList(AppExposureProgram.PRIORITY_SHUTTER, S);
        assertEquals(AppShutterSpeed.SPEED_1_8, shutter.get(0));
        assertEquals(AppShutterSpeed.SPEED_1_6400, shutter.get(shutter.size() - 1));
        java.util.List<AppShutterSpeed> manual = AppShutterSpeed.getEnabledList(AppExposureProgram.FULL_MANUAL, V);
        assertEquals(AppShutterSpeed.SPEED_60, manual.get(0));
        assertEquals(AppShutterSpeed.SPEED_1_25000, manual.get(manual.size() - 1));
        assertEquals(AppShutterSpeed.SPEED_1_3, AppShutterSpeed.get(0.33333333d));
        assertNull(AppShutterSpeed.get(1.0d / 3));

        // ISO 64 and 80 only on the V; a speed the camera does not name is none.
        assertEquals(13, AppIsoSpeed.getEnabledList(S).size());
        assertEquals(AppIsoSpeed.ISO64, AppIsoSpeed.getEnabledList(V).get(0));
        assertNull(AppIsoSpeed.getFromValue(65));
        assertEquals(AppExposureCompensation.EXPOSURE_700, AppExposureCompensation.get(-0.7));
        assertEquals(AppExposureCompensation.DEFAULT_EXPOSURE, AppExposureCompensation.get((Double) null));
    }

    @Test
    public void cameraValuesMapToChoices() {
        // Shutter volume and sleep delay take the choice whose range holds the camera's value.
        assertEquals(AppShutterVolume.MID, AppShutterVolume.getFromValue(50));
        assertEquals(AppShutterVolume.OFF, AppShutterVolume.getFromValue(0));
        assertEquals(AppSleepDelay.SLEEP_5MIN, AppSleepDelay.getFromValue(200));
        assertEquals(300 + 2 * 24 * 3600, AppSleepDelay.SLEEP_5MIN.getOffDelay(V));
        assertEquals(300 + 300, AppSleepDelay.SLEEP_5MIN.getOffDelay(S));
        assertEquals(65535, AppSleepDelay.NO_SLEEP.getOffDelay(V));
        assertEquals(AppExposureDelay.MEDIUM_SEC, AppExposureDelay.getFromValue(5));
        assertEquals(AppWlanFrequency.FREQUENCY_HIGH, AppWlanFrequency.getFromValue(5.0));

        // Image and movie sizes by the camera's file format, per model.
        assertEquals(AppJPEGFileFormat.JPEGFORMAT_2048_1024,
                AppJPEGFileFormat.get(new FileFormat("jpeg", 2048, 1024, null)));
        assertEquals(AppVideoSize.QUALITY_V_LOW,
                AppVideoSize.getByFileFormat(new FileFormat("mp4", 1920, 960, AppVideoCodec.movieCodecH264), V));
        assertEquals(1, AppVideoSize.indexOf(new FileFormat("mp4", 1280, 720, null), S));
        assertEquals(-1, AppVideoSize.indexOf(new FileFormat("mp4", 1280, 720, null), V));
        assertEquals(AppVideoCodec.CODEC_UNUSED, AppVideoCodec.getByFileFormat(new FileFormat("mp4", 1920, 1080, null), S));
        FileFormat v4k = AppVideoFileFormat.get(AppVideoSize.QUALITY_V_HIGH, V).getFileFormat();
        assertEquals(AppVideoCodec.movieCodecH264, v4k.getCodec());
        // A size of another model gives the model's default format.
        assertEquals(1080, (int) AppVideoFileFormat.get(AppVideoSize.QUALITY_V_HIGH, S).getFileFormat().getHeight());

        // Values no choice holds are refused.
        for (Runnable wrong : new Runnable[]{
                () -> AppExposureDelay.getFromValue(3),
                () -> AppShutterVolume.getFromValue(101),
                () -> AppSleepDelay.getFromValue(70000)}) {
            try {
                wrong.run();
                fail("a value outside the choices was taken");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
