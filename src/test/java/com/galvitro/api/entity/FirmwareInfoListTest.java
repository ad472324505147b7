/*
 * Parses a fixed firmware list with the Gson settings GetFirmwareJsonAsyncTask uses. It checks
 * FirmwareInfoList's lookups by camera version and by file name, and the update type chosen for a
 * camera one or two revisions behind. It needs no Android runtime, so it runs as a plain JUnit
 * test.
 */
package com.galvitro.api.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

/**
 * The firmware list as GetFirmwareJsonAsyncTask reads it, and the checks FirmwareUpdateActivity
 * makes with it against the firmware the camera reports.
 */
public class FirmwareInfoListTest {

    /**
     * Versions 1.30.1, 1.20.1 and 1.10.1 carry revisions 3, 2 and 1, so the cameras below sit one
     * or two revisions behind the latest.
     */
    private static final String JSON = "{\"firmwares\": ["
            + "{\"version\": \"1.30.1\", \"revision\": 3, \"filePath\": \"/fw/full_0130.frm\", \"patchFilePath\": \"/fw/diff_0130.frm\"},"
            + "{\"version\": \"1.20.1\", \"revision\": 2, \"filePath\": \"/fw/full_0120.frm\", \"patchFilePath\": \"/fw/diff_0120.frm\"},"
            + "{\"version\": \"1.10.1\", \"revision\": 1, \"filePath\": \"/fw/full_0110.frm\", \"patchFilePath\": \"\"}]}";

    /**
     * Builds a fresh list from JSON on every call.
     */
    private static FirmwareInfoList parse() {
        // The same Gson settings as GetFirmwareJsonAsyncTask.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        return gson.fromJson(JSON, FirmwareInfoList.class);
    }

    /**
     * What the camera reports: a fixed model name and the given firmware version, the only part
     * the cases vary.
     */
    private static CameraFirmInfo camera(String version) {
        CameraFirmInfo cameraFirmInfo = new CameraFirmInfo();
        cameraFirmInfo.setModelName("RICOH THETA V");
        cameraFirmInfo.setFirmwareVersion(version);
        return cameraFirmInfo;
    }

    @Test
    public void findsCameraFirmwareAndTheUpdateItMayTake() {
        FirmwareInfoList list = parse();
        assertEquals("1.30.1", list.getLatestFirmInfo().getVersion());

        // A camera on 1.20.1 finds the revision-2 entry, is not on the latest, and is offered the
        // patch (DIFF) update.
        FirmwareInfo onCamera = list.getFromCameraFirmInfo(camera("1.20.1"));
        assertEquals(2, onCamera.getRevision());
        assertFalse(list.isLatestVersion(onCamera));
        assertEquals(FirmwareInfoList.FirmUpType.DIFF, list.checkUpdateType(onCamera));

        // A downloaded patch of the latest firmware fits a camera one revision behind, not two.
        FirmwareInfo patch = list.getFromFileName("diff_0130.frm");
        assertEquals(FirmwareInfoList.FirmUpType.DIFF, patch.getUpdateType());
        assertEquals(FirmwareInfoList.FirmUpType.DIFF, onCamera.checkFirmUpType(patch));
        // A camera on 1.10.1 is two revisions behind: the list calls for a full update, the patch
        // of 1.30.1 cannot be applied, and its full file can.
        FirmwareInfo older = list.getFromCameraFirmInfo(camera("1.10.1"));
        assertEquals(FirmwareInfoList.FirmUpType.FULL, list.checkUpdateType(older));
        assertEquals(FirmwareInfoList.FirmUpType.CANNOT, older.checkFirmUpType(patch));
        assertEquals(FirmwareInfoList.FirmUpType.FULL, older.checkFirmUpType(list.getFromFileName("full_0130.frm")));

        // A camera already on 1.30.1 counts as latest.
        assertTrue(list.isLatestVersion(list.getFromCameraFirmInfo(camera("1.30.1"))));
        // A version the list does not know leads to the different-firmware dialog.
        assertNull(list.getFromCameraFirmInfo(camera("2.00.0")));
    }
}
