package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.galvitro.api.util.FirmUpManager;
import com.galvitro.lib.ThetaController;
import com.galvitro.standin.host.AppHost;
import com.galvitro.standin.web.WebStandIn;
import com.galvitro.view.firmware.CameraFirmFragment;
import com.galvitro.view.firmware.DownloadingFragment;
import com.galvitro.view.firmware.StartDownloadFragment;
import com.galvitro.view.firmware.StartUploadFragment;
import com.galvitro.view.firmware.UploadCompleteFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Firmware update: the camera (2.30.1) is read, the firmware list is read once the phone is on
 * the internet, the update (2.40.1) is downloaded to the app's storage (a cancelled download leaves
 * nothing) and uploaded to the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateJobTest {

    @Test
    public void downloadsTheNewerFirmwareAndUploadsItToTheCamera() throws Exception {
        AppHost host = AppHost.start(new WebStandIn());
        try {
            Activity app = host.launch(ShareSettingActivity.class);
            // The app is connected to the camera over its Wi-Fi.
            ThetaController.getInstance(app.getApplicationContext(), true);
            Activity firmware = host.launch(FirmwareUpdateActivity.class);
            host.runUntil(() -> shown(firmware) instanceof CameraFirmFragment, 10000);

            // The list is on the internet: the app sends the user to the Wi-Fi settings.
            tapAndConfirm(host, firmware, R.id.check_fw);
            host.runUntil(() -> !host.outside().isEmpty(), 5000);
            Intent wifiSettings = host.outside().get(host.outside().size() - 1);
            assertEquals(Settings.ACTION_WIFI_SETTINGS, wifiSettings.getAction());
            host.joinWifi("home");
            shadowOf(firmware).receiveResult(wifiSettings, Activity.RESULT_CANCELED, null);
            host.runUntil(() -> shown(firmware) instanceof StartDownloadFragment, 10000);

            tapAndConfirm(host, firmware, R.id.start_download);
            host.runUntil(() -> shown(firmware) instanceof DownloadingFragment, 5000);
            // Cancelled on the way: the partial file is gone.
            tapAndConfirm(host, firmware, R.id.start_download);
            host.runUntil(() -> shown(firmware) instanceof StartDownloadFragment, 10000);
            assertTrue(FirmUpManager.getFirmFiles(firmware).isEmpty());

            tapAndConfirm(host, firmware, R.id.start_download);
            host.runUntil(() -> shown(firmware) instanceof StartUploadFragment, 20000);
            List<File> downloaded = FirmUpManager.getFirmFiles(firmware);
            assertEquals("fw_2.40.1_diff.frm", downloaded.get(0).getName());
            assertEquals(512 * 1024, downloaded.get(0).length());

            // Back on the camera's Wi-Fi, the file goes to the camera.
            host.joinWifi(AppHost.SSID);
            tapAndConfirm(host, firmware, R.id.start_upload);
            host.runUntil(() -> shown(firmware) instanceof UploadCompleteFragment, 20000);
            byte[] uploaded = host.camera().firmwareFiles().get("fw_2.40.1_diff.frm");
            assertEquals(512 * 1024, uploaded.length);
            assertEquals("FRM 2.40.1 diff", new String(uploaded, 0, 15, StandardCharsets.US_ASCII));
            assertTrue(FirmUpManager.getFirmFiles(firmware).isEmpty());
        } finally {
            host.stop();
        }
    }

    private static Fragment shown(Activity firmware) {
        return firmware.getFragmentManager().findFragmentById(R.id.view_container);
    }

    /**
     * Taps the view of the shown step and confirms the dialog that opens.
     */
    private static void tapAndConfirm(AppHost host, Activity firmware, int id) {
        Dialog before = ShadowDialog.getLatestDialog();
        shown(firmware).getView().findViewById(id).performClick();
        host.runUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
