/*
 * Drives bracket shooting through an AppHost on a CameraStandIn of model THETA_MODEL_NAME. The
 * bracket capture method is chosen, manual options are set on the camera, and two brackets are
 * added through the preview setting screen, the second with its ISO changed in the picker. The
 * shutter then shoots, and the camera's _autoBracket option and file count are checked. The second
 * test writes an AutoBracket into a Parcel and reads it back.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.Parcel;
import android.widget.NumberPicker;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.AutoBracket;
import com.galvitro.lib.http.entity.BracketParameters;
import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bracket shooting on an S: the bracket list is edited on the preview setting screen (starting
 * from the camera's manual settings), sent as _autoBracket and shot as one picture a bracket.
 */
@RunWith(RobolectricTestRunner.class)
public class BracketJobTest {

    @Test
    public void editsTheBracketListAndShootsIt() throws Exception {
        CameraStandIn camera = new CameraStandIn(ThetaController.THETA_MODEL_NAME, "01.82", null);
        AppHost host = AppHost.start(camera);
        try {
            // After bracket is chosen, back leaves the chooser, and the bracket list screen has to
            // come up and settle.
            ShootingSteps.chooseCaptureMethod(host, R.string.capture_method_bracket);
            host.current().onBackPressed();
            host.runUntil(() -> host.current() instanceof BracketModeActivity, 10000);
            host.settle(500, 10000);
            // The photographer has set the camera to manual, 1/100 s at ISO 800.
            JsonObject manual = new JsonObject();
            // These options are set directly on the camera after the list screen has settled, so
            // the preview setting screen opened next has to read them from the camera.
            manual.addProperty("exposureProgram", 1);
            manual.addProperty("shutterSpeed", 0.01);
            manual.addProperty("iso", 800);
            JsonObject set = new JsonObject();
            set.add("options", manual);
            camera.execute("camera.setOptions", set);

            // The first bracket starts from the camera's manual settings.
            host.current().findViewById(R.id.btn_add_bracket_setting).performClick();
            host.runUntil(() -> host.current() instanceof BracketPreviewSettingActivity, 10000);
            host.settle(500, 10000);
            // The ISO row showing 800 proves the new bracket took the camera's current value.
            assertEquals("800", ShootingSteps.status(host.current(), R.id.bracket_row_iso));
            host.current().findViewById(R.id.btn_send).performClick();
            host.runUntil(() -> host.current() instanceof BracketModeActivity, 10000);

            // The second starts from the first; its ISO becomes 1600 (the picker opens at 800, in
            // the S's list of speeds).
            host.current().findViewById(R.id.btn_add_bracket_setting).performClick();
            host.runUntil(() -> host.current() instanceof BracketPreviewSettingActivity, 10000);
            host.settle(500, 10000);
            // Pending Fragment transactions are run now, so the ISO row view exists before it is
            // clicked.
            host.current().getFragmentManager().executePendingTransactions();
            host.current().findViewById(R.id.bracket_row_iso).performClick();
            Dialog iso = ShootingSteps.dialog(host);
            NumberPicker picker = iso.findViewById(R.id.options_picker);
            assertEquals("800", picker.getDisplayedValues()[picker.getValue()]);
            // setValue with getMaxValue picks the last entry of the displayed list, and the row
            // then has to show 1600.
            picker.setValue(picker.getMaxValue());
            ShootingSteps.ok(host, iso);
            host.runUntil(() -> "1600".equals(ShootingSteps.status(host.current(), R.id.bracket_row_iso)), 10000);
            host.current().findViewById(R.id.btn_send).performClick();
            host.runUntil(() -> host.current() instanceof BracketModeActivity, 10000);
            host.settle(500, 10000);

            host.current().findViewById(R.id.btn_bracket_shutter).performClick();
            // Shooting is done when the camera's file list holds two space-separated names, one
            // for each bracket, and its capture status is back to idle.
            host.runUntil(() -> ShootingSteps.files(camera).split(" ").length == 2
                    && "idle".equals(ShootingSteps.captureStatus(camera)), 15000);
            JsonArray brackets = ShootingSteps.options(camera, "_autoBracket").getAsJsonObject("_autoBracket")
                    .getAsJsonArray("_bracketParameters");
            // Each bracket reaches the camera as edited: the first with ISO 800 and 0.01 s from
            // the manual settings, the second with ISO 1600.
            assertEquals(2, brackets.size());
            assertEquals(800, brackets.get(0).getAsJsonObject().get("iso").getAsInt());
            assertEquals(0.01, brackets.get(0).getAsJsonObject().get("shutterSpeed").getAsDouble(), 0);
            assertEquals(1600, brackets.get(1).getAsJsonObject().get("iso").getAsInt());
            // The list screen comes back, with both brackets.
            host.runUntil(() -> host.current().findViewById(R.id.btn_add_bracket_setting) != null
                    && host.screen().contains("ISO 1600"), 20000);
        } finally {
            host.stop();
        }
    }

    @Test
    public void aBracketListGoesThroughAParcel() {
        AutoBracket bracket = new AutoBracket();
        bracket.setBracketNumber(1);
        // A single bracket built with 800, 0.01 and 5000; only the ISO is checked after the round
        // trip.
        bracket.setBracketParameters(List.of(new BracketParameters(800, 0.01, 5000)));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(bracket, 0);
        // The read position goes back to 0; without this, readParcelable would start after the
        // data just written.
        parcel.setDataPosition(0);
        AutoBracket read = parcel.readParcelable(AutoBracket.class.getClassLoader());
        assertEquals(800, read.getBracketParameters().get(0).getIso().intValue());
    }
}
