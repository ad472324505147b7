package com.galvitro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;

/**
 * Steps the shooting job tests share: what a user does on the shooting screens' dialogs, and what
 * the camera holds afterwards.
 */
final class ShootingSteps {

    private ShootingSteps() {
    }

    /** Runs the app until a dialog other than a progress dialog is shown, and returns it. */
    static AlertDialog dialog(AppHost host) {
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item of the shown list dialog that reads the given text. */
    static void choose(AppHost host, String item) {
        ListView list = dialog(host).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.settle(500, 10000);
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + host.screen());
    }

    /** Taps the OK button of the shown dialog. */
    static void ok(AppHost host, Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(500, 10000);
    }

    /**
     * From the normal shooting screen: opens the shooting settings and picks the capture method of
     * the given label, leaving the settings screen open.
     */
    static void chooseCaptureMethod(AppHost host, int label) {
        host.launch();
        host.runUntil(() -> host.current() instanceof ShootingActivity, 30000);
        host.current().findViewById(R.id.capture_setting).performClick();
        host.runUntil(() -> host.current() instanceof ShootSettingActivity, 10000);
        host.settle(500, 10000);
        host.current().findViewById(R.id.setting_row_capture_method).performClick();
        choose(host, host.current().getString(label));
    }

    /** The camera's options of those names. */
    static JsonObject options(CameraStandIn camera, String... names) {
        JsonArray list = new JsonArray();
        for (String name : names) {
            list.add(name);
        }
        JsonObject parameters = new JsonObject();
        parameters.add("optionNames", list);
        return camera.execute("camera.getOptions", parameters).getAsJsonObject("results").getAsJsonObject("options");
    }

    /** The names of the files on the camera, newest first. */
    static String files(CameraStandIn camera) {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("fileType", "all");
        parameters.addProperty("entryCount", 100);
        StringBuilder names = new StringBuilder();
        camera.execute("camera.listFiles", parameters).getAsJsonObject("results").getAsJsonArray("entries")
                .forEach(e -> names.append(names.length() > 0 ? " " : "").append(e.getAsJsonObject().get("name").getAsString()));
        return names.toString();
    }

    /** The recorded time the movie screen shows (mm:ss), in seconds, or -1 when it shows none. */
    static int recordedSeconds(AppHost host) {
        Matcher time = Pattern.compile("(?m)^  (\\d\\d):(\\d\\d)$").matcher(host.screen());
        return time.find() ? Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2)) : -1;
    }

    /** The capture status the service's state polling last saw. */
    static String polledCaptureStatus() {
        try {
            return ThetaApplication.getThetaService().getCameraState().getState().getCaptureStatus();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** The camera's capture status. */
    static String captureStatus(CameraStandIn camera) {
        return camera.state().getAsJsonObject("state").get("_captureStatus").getAsString();
    }
}
