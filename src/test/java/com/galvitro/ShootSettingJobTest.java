/*
 * Walks the shooting settings screen against a CameraStandIn reporting the S model on firmware
 * 01.82. The test picks the capture method, image size, shutter volume and colour temperature
 * through dialogs and a switch. It then waits for the app to settle and reads the values back from
 * the camera through camera.getOptions and from the RICOH_THETA preferences, and checks the row
 * text on screen.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.galvitro.lib.ThetaController;
import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Shooting settings on an S (which can change its image size): the methods its firmware offers,
 * and the image size, shutter volume and colour temperature chosen, set on the camera and kept in
 * the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ShootSettingJobTest {

    @Test
    public void setsImageSizeVolumeAndColourTemperatureOnTheCamera() throws Exception {
        // The model name and firmware are what the app reads to decide which capture methods and
        // image sizes to offer.
        CameraStandIn camera = new CameraStandIn(ThetaController.THETA_MODEL_NAME, "01.82", null);
        AppHost host = AppHost.start(camera);
        try {
            // Choosing the method it is on already leaves the settings as they are.
            ShootingSteps.chooseCaptureMethod(host, R.string.capture_method_normal);
            // Picking the method already in use leaves the settings screen open instead of
            // switching screens.
            assertTrue(host.current() instanceof ShootSettingActivity);
            host.current().findViewById(R.id.setting_row_capture_method).performClick();
            // This firmware offers five capture methods; the dialog is dismissed without a choice.
            assertEquals(5, ShootingSteps.dialog(host).getListView().getCount());
            ShootingSteps.dialog(host).dismiss();

            host.current().findViewById(R.id.setting_row_image_size).performClick();
            ShootingSteps.choose(host, host.current().getString(R.string.image_size_2048_1024));
            host.current().findViewById(R.id.row_shutter_vol).performClick();
            ShootingSteps.choose(host, host.current().getString(R.string.text_volume_min));
            ((CompoundButton) host.current().findViewById(R.id.setting_row_color_temperature_switch)
                    .findViewById(R.id.setting_list_switch)).toggle();
            // Waits up to 10000 ms, settling after 500 ms, so the chosen options have reached the
            // camera before they are read.
            host.settle(500, 10000);

            JsonObject options = ShootingSteps.options(camera, "fileFormat", "_shutterVolume", "whiteBalance");
            assertEquals(2048, options.getAsJsonObject("fileFormat").get("width").getAsInt());
            assertEquals(33, options.get("_shutterVolume").getAsInt());
            assertEquals("_colorTemperature", options.get("whiteBalance").getAsString());
            // Shooting options are stored without a model, while camera options such as shutter
            // volume are loaded per model name.
            SharedPreferences pref = host.current().getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
            assertEquals(Integer.valueOf(2048), PrefSettingOptionsUtil.loadShootingOptions(pref).getFileFormat().getWidth());
            assertEquals("_colorTemperature", PrefSettingOptionsUtil.loadShootingOptions(pref).getWhiteBalance());
            assertEquals(Integer.valueOf(33), PrefSettingOptionsUtil.loadCameraOptions(pref, ThetaController.THETA_MODEL_NAME).getShutterVolume());
            // The image size row shows the chosen size as text.
            assertTrue(host.screen().contains(host.current().getString(R.string.image_size_2048_1024)));
        } finally {
            host.stop();
        }
    }
}
