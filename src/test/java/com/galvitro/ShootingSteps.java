package com.galvitro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;

/**
 * Steps the job tests share: what a user does on the shooting screens and their dialogs, what the
 * settings rows show, the browser's part in a login, and what the camera holds afterwards.
 */
public final class ShootingSteps {

    private ShootingSteps() {
    }

    /** Runs the app until a dialog other than a progress dialog is shown, and returns it. */
    static AlertDialog dialog(AppHost host) {
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The status text of a settings row of the screen, or null while the screen has no such row. */
    static String status(Activity screen, int row) {
        TextView status = screen.findViewById(row) == null ? null
                : screen.findViewById(row).findViewById(R.id.setting_list_status);
        return status == null ? null : status.getText().toString();
    }

    /** The first view of that class under the view, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The browser's part: opens the URL of the intent the app sent outside, which must answer a
     * redirect (302), and launches the app at the redirect's Location, as the browser hands it back.
     */
    static void followRedirect(AppHost host, Intent outside) throws IOException {
        HttpURLConnection browser = (HttpURLConnection) new URL(outside.getData().toString()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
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

    /**
     * From the launch: the shooting screen, switched to movie mode, the movie screen settled.
     */
    static void openMovieScreen(AppHost host) {
        host.launch();
        host.runUntil(() -> host.current() instanceof ShootingActivity, 30000);
        host.current().findViewById(R.id.mode_video).performClick();
        host.runUntil(() -> host.current() instanceof MovieActivity, 10000);
        host.settle(500, 10000);
    }

    /**
     * The camera's options of those names, as camera.getOptions answers, or null while it refuses
     * them (an option not set yet).
     */
    static JsonObject options(CameraStandIn camera, String... names) {
        JsonArray list = new JsonArray();
        for (String name : names) {
            list.add(name);
        }
        JsonObject parameters = new JsonObject();
        parameters.add("optionNames", list);
        JsonObject reply = camera.execute("camera.getOptions", parameters);
        return reply.has("results") ? reply.getAsJsonObject("results").getAsJsonObject("options") : null;
    }

    /** The camera's option of that name, or null while it has none. */
    public static JsonElement option(CameraStandIn camera, String name) {
        JsonObject options = options(camera, name);
        return options == null ? null : options.get(name);
    }

    /** The names of the files on the camera, newest first. */
    static List<String> fileNames(CameraStandIn camera) {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("fileType", "all");
        parameters.addProperty("entryCount", 100);
        List<String> names = new ArrayList<>();
        camera.execute("camera.listFiles", parameters).getAsJsonObject("results").getAsJsonArray("entries")
                .forEach(e -> names.add(e.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    /** The names of the files on the camera, newest first, a space between two. */
    static String files(CameraStandIn camera) {
        return String.join(" ", fileNames(camera));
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
