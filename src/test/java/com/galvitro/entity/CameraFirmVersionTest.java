package com.galvitro.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitro.ThetaApplicationException;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.InfoResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The firmware gates that decide which shooting modes and settings the screens offer.
 * (Robolectric: a malformed version is logged through android.util.Log.)
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFirmVersionTest {

    private static CameraFirmVersion firm(String model, String version) {
        InfoResponseBody info = new InfoResponseBody();
        info.setModel(model);
        info.setFirmwareVersion(version);
        return new CameraFirmVersion(info);
    }

    @Test
    public void gatesFollowModelAndFirmwareVersion() throws Exception {
        // V: bracket, My Setting from 2.30.1 on, plug-ins from 2.10.1, movie colour temperature;
        // no composite on any firmware.
        CameraFirmVersion v = firm(ThetaController.THETA_V_MODEL_NAME, "2.30.1");
        assertTrue(v.canDoBracket());
        assertTrue(v.canDoMySetting());
        assertTrue(v.canUsePlugin());
        assertTrue(v.canDoSelfTimer());
        assertTrue(v.canSetColorTemperatureMovie());
        assertFalse(v.canDoComposite());
        assertFalse(v.canChangeStillImageSize());
        CameraFirmVersion oldV = firm(ThetaController.THETA_V_MODEL_NAME, "2.10.1");
        assertFalse(oldV.canDoMySetting());
        assertTrue(oldV.canUsePlugin());
        assertFalse(firm(ThetaController.THETA_V_MODEL_NAME, "2.00.1").canUsePlugin());

        // S: self-timer from 01.41, composite from 01.60, bracket and colour temperature from 01.82.
        CameraFirmVersion s160 = firm(ThetaController.THETA_MODEL_NAME, "01.60");
        assertTrue(s160.canDoSelfTimer());
        assertTrue(s160.canDoComposite());
        assertFalse(s160.canDoBracket());
        assertFalse(s160.canSetColorTemperatureImage());
        assertFalse(s160.canUsePlugin());
        assertTrue(s160.canChangeStillImageSize());
        CameraFirmVersion s182 = firm(ThetaController.THETA_MODEL_NAME, "01.82");
        assertTrue(s182.canDoBracket());
        assertTrue(s182.canSetColorTemperatureImage());
        assertFalse(firm(ThetaController.THETA_MODEL_NAME, "01.20").canDoSelfTimer());
        assertFalse(firm(ThetaController.THETA_MODEL_NAME, "01.42").canDoComposite());

        // SC: composite and bracket from 01.20.
        assertTrue(firm(ThetaController.THETA_SC_MODEL_NAME, "01.20").canDoComposite());
        assertTrue(firm(ThetaController.THETA_SC_MODEL_NAME, "01.20").canDoBracket());
        assertFalse(firm(ThetaController.THETA_SC_MODEL_NAME, "01.10").canDoBracket());

        // No camera information, or no version: nothing is offered.
        assertFalse(new CameraFirmVersion(null).canDoComposite());
        assertFalse(new CameraFirmVersion(null).canDoBracket());
        assertFalse(firm(ThetaController.THETA_SC_MODEL_NAME, null).canDoComposite());
    }

    @Test
    public void clientModeAndBluetoothNeedAV() throws Exception {
        // The settings screen's client-mode row: a V from 2.00.2 on; its Bluetooth row: any V.
        assertTrue(firm(ThetaController.THETA_V_MODEL_NAME, "2.00.2").canCLMode());
        assertFalse(firm(ThetaController.THETA_V_MODEL_NAME, "2.00.1").canCLMode());
        assertFalse(firm(ThetaController.THETA_MODEL_NAME, "01.82").canCLMode());
        assertTrue(firm(ThetaController.THETA_V_MODEL_NAME, "1.10.1").canUseBle());
        assertFalse(firm(ThetaController.THETA_SC_MODEL_NAME, "01.20").canUseBle());
        assertFalse(new CameraFirmVersion(null).canUseBle());
    }

    @Test
    public void versionOfAnotherFormIsRefused() {
        // A V version written in the two-block form of the S, and a block that is no number.
        for (CameraFirmVersion wrong : new CameraFirmVersion[]{
                firm(ThetaController.THETA_V_MODEL_NAME, "2.30"),
                firm(ThetaController.THETA_MODEL_NAME, "01.6a")}) {
            try {
                wrong.canDoMySetting();
                fail("accepted a malformed firmware version");
            } catch (ThetaApplicationException expected) {
                // refused
            }
        }
    }
}
