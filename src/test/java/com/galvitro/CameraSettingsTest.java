package com.galvitro;

import static com.galvitro.ShootingSteps.option;
import static com.galvitro.ShootingSteps.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.NumberPicker;

import com.galvitro.lib.http.entity.Authorization;
import com.galvitro.lib.http.entity.WWWAuthenticate;
import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera settings jobs, from the settings tab to the camera stand-in: sleep and off delay,
 * shutter volume, transfer mode, writing the location, camera information, the camera's licence
 * page, My Setting and the plug-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    private AppHost host;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Starts the app as the launcher does; once it has connected to the camera (it opens the
     * shooting screen), goes back to the album and opens the settings tab.
     */
    static Activity openSettingsTab(AppHost host) {
        host.launch();
        host.runUntil(() -> host.current() instanceof ShootingActivity, 30000);
        host.current().onBackPressed();
        host.runUntil(() -> host.current() instanceof TimelineAlbumActivity, 10000);
        return open(host, R.id.linear_layout_nav_bar_setting, SettingTopActivity.class);
    }

    /** Opens the settings tab, then its "Camera settings" row, once the camera's rows are in. */
    static Activity openCameraSettings(AppHost host) {
        Activity top = openSettingsTab(host);
        host.runUntil(() -> top.findViewById(R.id.setting_row_theta_preference).getVisibility() == View.VISIBLE, 20000);
        return open(host, R.id.setting_row_theta_preference, ThetaSettingActivity.class);
    }

    /** Taps the row of the foreground screen and waits for the screen it opens. */
    static Activity open(AppHost host, int row, Class<? extends Activity> screen) {
        host.current().findViewById(row).performClick();
        host.runUntil(() -> screen.isInstance(host.current()), 20000);
        return host.current();
    }

    /** Picks an item of the single-choice dialog just opened. */
    static void choose(AppHost host, int which) {
        shadowOf(ShootingSteps.dialog(host).getListView()).performItemClick(which);
    }

    static SharedPreferences preferences() {
        return org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
    }

    @Test
    public void sleepDelaySetsSleepAndOffDelay() throws Exception {
        host = AppHost.start();
        Activity settings = openCameraSettings(host);
        settings.findViewById(R.id.row_sleep_delay).performClick();
        choose(host, 3);
        host.runUntil(() -> status(settings, R.id.row_sleep_delay).equals("10 min"), 10000);
        assertEquals(600, option(host.camera(), "sleepDelay").getAsInt());
        // a V powers off two days after it fell asleep
        assertEquals(600 + 172800, option(host.camera(), "offDelay").getAsInt());
    }

    @Test
    public void shutterVolumeReachesTheCamera() throws Exception {
        host = AppHost.start();
        Activity settings = openCameraSettings(host);
        settings.findViewById(R.id.row_shutter_vol).performClick();
        choose(host, 3);
        host.runUntil(() -> option(host.camera(), "_shutterVolume").getAsInt() == 0, 10000);
        host.runUntil(() -> status(settings, R.id.row_shutter_vol).equals("Off"), 5000);
    }

    @Test
    public void transferModeAndWriteLocationAreKept() throws Exception {
        host = AppHost.start();
        Activity settings = openCameraSettings(host);
        settings.findViewById(R.id.row_transfer_mode).performClick();
        choose(host, 1);
        host.runUntil(() -> status(settings, R.id.row_transfer_mode).equals("Move"), 5000);
        assertTrue(preferences().getBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", false));

        // Location writing is on (GPS on, permission granted); switching it off tells the camera.
        View location = settings.findViewById(R.id.row_write_location);
        location.performClick();
        host.runUntil(() -> option(host.camera(), "gpsInfo") != null
                && option(host.camera(), "gpsInfo").getAsJsonObject().get("lat").getAsInt() == 65535, 10000);
        assertFalse(preferences().getBoolean("SHARED_PREFERENCE_KEY_GPS", true));
        location.performClick();
        host.runUntil(() -> preferences().getBoolean("SHARED_PREFERENCE_KEY_GPS", false), 5000);
    }

    @Test
    public void cameraInformationComesFromTheCamera() throws Exception {
        host = AppHost.start();
        openCameraSettings(host);
        Activity info = open(host, R.id.row_camera_info, DeviceInfoActivity.class);
        host.runUntil(() -> info.findViewById(R.id.device_info_model).getVisibility() == View.VISIBLE, 10000);
        assertEquals("RICOH THETA V", status(info, R.id.device_info_model));
        assertEquals(CameraStandIn.DEFAULT_FIRMWARE_VERSION, status(info, R.id.device_info_firm));
        assertEquals(host.camera().info().get("serialNumber").getAsString(), status(info, R.id.device_info_serial));
        assertEquals(host.camera().info().get("_wlanMacAddress").getAsString(), status(info, R.id.device_info_mac_address));
        assertEquals("192.168.1.1", status(info, R.id.device_info_ip_address));
    }

    /**
     * Robolectric's WebView loads no page: the test follows the URL the screen loads and answers
     * the camera's challenge through the screen's own auth handler, as the WebView would.
     */
    @Test
    public void licencePageIsReadFromTheCameraWithTheStoredPassword() throws Exception {
        host = AppHost.start();
        openCameraSettings(host);
        Activity licence = open(host, R.id.row_camera_license, ThetaLicenseActivity.class);
        WebView webView = licence.findViewById(R.id.license_webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("http://" + licence.getString(R.string.camera_host)
                + "/legal-information/open-source-licenses", url);

        // In client mode the camera asks for the password that the app stored.
        preferences().edit().putString("SHARED_PREFERENCE_KEY_DIGEST_AUTHENTICATION_PASS", "camera-pass").commit();
        host.camera().execute("camera.setOptions", options("_password", "camera-pass"));
        host.camera().setClientMode(true);
        HttpURLConnection first = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(401, first.getResponseCode());
        String[] credentials = new String[2];
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                credentials[0] = username;
                credentials[1] = password;
            }
        }, new URL(url).getHost(), "camera");
        assertEquals("camera-pass", credentials[1]);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestProperty("Authorization", new Authorization(
                new WWWAuthenticate(first.getHeaderField("WWW-Authenticate")), "GET",
                new URL(url).getPath(), String.valueOf(credentials[0]), credentials[1], 1).getResponse());
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Open source licenses"));
        }
        // Back to the camera's own Wi-Fi, where the app's service goes on polling it unasked.
        host.camera().setClientMode(false);
    }

    @Test
    public void mySettingIsEditedAndSent() throws Exception {
        host = AppHost.start();
        openCameraSettings(host);
        Activity mySetting = open(host, R.id.row_my_setting, MySettingActivity.class);
        host.runUntil(() -> mySetting.findViewById(R.id.my_setting_row_ev) != null
                && !status(mySetting, R.id.my_setting_row_ev).isEmpty(), 10000);
        mySetting.findViewById(R.id.my_setting_row_ev).performClick();
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker value = picker.findViewById(R.id.options_picker);
        value.setValue(value.getValue() + 2);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> status(mySetting, R.id.my_setting_row_ev).equals("+0.7"), 10000);

        mySetting.findViewById(R.id.btn_send).performClick();
        host.runUntil(mySetting::isFinishing, 10000);
        assertEquals(mySetting.getString(R.string.label_my_setting_success), ShadowToast.getTextOfLatestToast());
        JsonObject names = new JsonObject();
        JsonArray list = new JsonArray();
        list.add("exposureCompensation");
        names.add("optionNames", list);
        assertEquals(0.7, host.camera().execute("camera._getMySetting", names).getAsJsonObject("results")
                .getAsJsonObject("options").get("exposureCompensation").getAsDouble(), 1e-9);
    }

    @Test
    public void pluginIsChosenAndStarted() throws Exception {
        host = AppHost.start();
        Activity settings = openCameraSettings(host);
        // The row opens the plug-in screen with the list the camera status gave the settings
        // screen: tapped before that list came, the screen would get none.
        host.runUntil(() -> ReflectionHelpers.getField(settings, "pluginsList") != null, 10000);
        Activity plugins = open(host, R.id.row_plugin, PluginSettingActivity.class);
        host.runUntil(() -> plugins.findViewById(R.id.btn_row_plugin1) != null, 5000);
        assertEquals("Remote Playback", status(plugins, R.id.btn_row_plugin1));

        // The preinstalled plug-in is listed under the name the app gives it.
        plugins.findViewById(R.id.btn_row_plugin1).performClick();
        host.runUntil(() -> plugins.findViewById(R.id.plugin_listView) != null, 5000);
        android.widget.ListView list = plugins.findViewById(R.id.plugin_listView);
        assertEquals("USB Data Transfer", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        host.runUntil(() -> plugins.findViewById(R.id.btn_row_plugin1) != null
                && status(plugins, R.id.btn_row_plugin1).equals("USB Data Transfer"), 10000);

        plugins.findViewById(R.id.btn_row_start_plugin1).performClick();
        host.runUntil(plugins::isFinishing, 10000);
        JsonObject state = host.camera().state().getAsJsonObject("state");
        assertTrue(state.get("_pluginRunning").getAsBoolean());
    }

    static JsonObject options(String name, String value) {
        JsonObject options = new JsonObject();
        options.addProperty(name, value);
        JsonObject parameters = new JsonObject();
        parameters.add("options", options);
        return parameters;
    }
}
