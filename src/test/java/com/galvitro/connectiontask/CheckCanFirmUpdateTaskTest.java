/*
 * Runs CheckCanFirmUpdateTask end to end against a camera and a web service started through
 * AppHost, with a THETA V on firmware 1.00.2. The firmware list is fetched through
 * ThetaApiConnector and parsed with Gson, and one entry is handed to the task as the update. The
 * task reports its verdict through one CallBackTask method, which Results turns into a label in a
 * list the test waits on. The test then checks FirmUpManager's rule for which listed versions need
 * the capacity check.
 */
package com.galvitro.connectiontask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.galvitro.ShareSettingActivity;
import com.galvitro.api.ThetaApiConnector;
import com.galvitro.api.entity.CameraFirmInfo;
import com.galvitro.api.entity.FirmwareInfo;
import com.galvitro.api.entity.FirmwareInfoList;
import com.galvitro.api.util.FirmUpManager;
import com.galvitro.lib.ThetaController;
import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.galvitro.standin.web.WebStandIn;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The capacity rule of the firmware upload: a camera still on firmware 1.00.1 or 1.00.2 takes an
 * update only with 3 GB free; later firmware needs no such room.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckCanFirmUpdateTaskTest {

    @Test
    public void cameraOnFirstFirmwareWithoutThreeGigabytesFreeIsRefused() throws Exception {
        // The camera stand-in holds 64 MB.
        AppHost host = AppHost.start(new WebStandIn(),
                new CameraStandIn(ThetaController.THETA_V_MODEL_NAME, "1.00.2", null));
        try {
            Activity activity = host.launch(ShareSettingActivity.class);
            // The app is connected to the camera.
            ThetaController.getInstance(activity.getApplicationContext(), true);
            // The field naming policy maps the JSON's underscore-separated keys onto the
            // camel-case fields of FirmwareInfoList, so the list parses without per-field
            // annotations.
            FirmwareInfoList list = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                    .fromJson(ThetaApiConnector.getFirmwareUpdateJson(activity), FirmwareInfoList.class);
            FirmwareInfo update = list.getFromFileName("fw_2.40.1_full.frm");
            List<String> results = new ArrayList<>();
            // The task gets the whole list as well as the chosen update; its verdict reaches
            // results only through a callback, which is why the next line waits.
            new CheckCanFirmUpdateTask(activity.getApplicationContext(), activity.getFragmentManager(), list,
                    update, new Results(results)).execute();
            // Waits until the first label appears, giving up at the 10000 limit; only the first
            // entry is checked, so a later callback would not change the outcome.
            host.runUntil(() -> !results.isEmpty(), 10000);
            assertEquals("insufficient capacity", results.get(0));

            // The rule is read from the list entries themselves: the 1.00.1 entry demands the
            // check and the 2.30.1 entry does not.
            assertTrue(FirmUpManager.capacityCheckRequired(list.getFromVersion("1.00.1")));
            assertFalse(FirmUpManager.capacityCheckRequired(list.getFromVersion("2.30.1")));
        } finally {
            // Stopping in finally shuts the servers down even when an assertion fails, so they do
            // not carry over into another test.
            host.stop();
        }
    }

    /**
     * Each callback appends a fixed label to the list the test polls, so the first entry names the
     * outcome the task reported; nothing else is kept, not even the CameraFirmInfo given to
     * onDifferentFirmType.
     */
    private static class Results implements CheckCanFirmUpdateTask.CallBackTask {
        private final List<String> results;

        Results(List<String> results) {
            this.results = results;
        }

        @Override
        public void onUpload() {
            results.add("upload");
        }

        @Override
        public void onDifferentFirmType(CameraFirmInfo cameraFirmInfo) {
            results.add("different firmware type");
        }

        @Override
        public void onCannot() {
            results.add("cannot");
        }

        @Override
        public void onLatest() {
            results.add("latest");
        }

        @Override
        public void onDisconnectedTheta() {
            results.add("disconnected");
        }

        @Override
        public void onDifferentModel() {
            results.add("different model");
        }

        @Override
        public void onBatteryLow() {
            results.add("battery low");
        }

        @Override
        public void onInsufficientCapacity() {
            results.add("insufficient capacity");
        }

        @Override
        public void onConnectBluetoothOnly() {
            results.add("bluetooth only");
        }
    }
}
