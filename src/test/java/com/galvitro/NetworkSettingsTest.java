/*
 * Drives the network setting screens from the settings tab, with host.camera() receiving the
 * requests, and checks both what the screens show and what the camera stored. Each test calls
 * settingsTab first, which starts the host into the shared field that the @After method stops. The
 * helpers read back two views of the same data: accessPoints, ssids and password read the camera's
 * access point list, and shown reads the rows the screen's RecyclerView shows. The tests wait
 * until the two agree, because updates on the camera and on the screen arrive asynchronously. The
 * Bluetooth test also runs a BleCameraStandIn over the same camera and stops it in its own finally
 * block.
 */
package com.galvitro;

import static com.galvitro.CameraSettingsTest.choose;
import static com.galvitro.CameraSettingsTest.open;
import static com.galvitro.CameraSettingsTest.openSettingsTab;
import static com.galvitro.ShootingSteps.option;
import static com.galvitro.ShootingSteps.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvitro.standin.ble.BleCameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The network settings jobs, from the settings tab to the camera stand-in: the camera's Wi-Fi
 * password and band, the access points and the digest password of client mode, and the camera's
 * Bluetooth power as set over Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsTest {

    /**
     * Set by settingsTab; it stays null if a test fails before AppHost.start() returns, which the
     * null check in stopHost covers.
     */
    private AppHost host;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    /** The settings tab, once the rows that need the camera are in. */
    private Activity settingsTab() throws Exception {
        host = AppHost.start();
        Activity top = openSettingsTab(host);
        // row_cl_mode becomes visible only after the camera has answered, so later taps find every
        // row in place; up to 20000 ms.
        host.runUntil(() -> top.findViewById(R.id.row_cl_mode).getVisibility() == View.VISIBLE, 20000);
        return top;
    }

    private static JsonArray accessPoints(AppHost host) {
        // The JSON array of access points as the camera holds it, in the camera's priority order.
        return host.camera().accessPoints();
    }

    private static List<String> ssids(AppHost host) {
        List<String> ssids = new ArrayList<>();
        JsonArray accessPoints = accessPoints(host);
        for (int i = 0; i < accessPoints.size(); i++) {
            // Every entry must carry an "ssid" string, or this throws.
            ssids.add(accessPoints.get(i).getAsJsonObject().get("ssid").getAsString());
        }
        return ssids;
    }

    /** The SSIDs the access point list shows, top first. */
    private static List<String> shown(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.cl_recycle_view);
        List<String> ssids = new ArrayList<>();
        // Only rows currently attached as children are read, so the list is expected to fit on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Trimmed because the row text may carry surrounding whitespace.
            ssids.add(((TextView) list.getChildAt(i).findViewById(R.id.cl_mode_list_value)).getText().toString().trim());
        }
        return ssids;
    }

    @Test
    public void wifiPasswordIsChangedAndARefusedOneIsShown() throws Exception {
        settingsTab();
        Activity screen = open(host, R.id.setting_row_change_wifi_password, ChangeWifiPasswordActivity.class);
        EditText password = screen.findViewById(R.id.wifi_password);
        Button ok = screen.findViewById(R.id.btn_change_wifi_password);
        // Five characters is too short, so the button stays disabled without any request being
        // sent.
        password.setText("short");
        assertFalse(ok.isEnabled());

        // Eight characters, but not ones a WPA passphrase may hold: the camera refuses them.
        password.setText("パスワードです1");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The change must be confirmed in a dialog before anything reaches the camera.
        confirm(host, R.string.change);
        host.runUntil(() -> screen.getString(R.string.error_invalid_password).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // A refused password leaves the camera with no wifiPassword option at all.
        assertNull(option(host.camera(), "wifiPassword"));

        password.setText("new-pass-123");
        ok.performClick();
        confirm(host, R.string.change);
        // Success is shown as text on the screen, not as a toast, so the check scans
        // host.screen().
        host.runUntil(() -> host.screen().contains(screen.getString(R.string.text_change_wifi_password_done)), 10000);
        assertEquals("new-pass-123", option(host.camera(), "wifiPassword").getAsString());
    }

    /** Presses the button of the dialog just shown that bears that text. */
    private static void confirm(AppHost host, int text) {
        AlertDialog dialog = ShootingSteps.dialog(host);
        // The label is checked before the click, so a different dialog fails here instead of being
        // confirmed by mistake.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(dialog.getContext().getString(text), button.getText().toString());
        button.performClick();
    }

    @Test
    public void wifiBandIsSwitchedTo5GHz() throws Exception {
        Activity top = settingsTab();
        // The camera starts on 2.4 GHz; choose(host, 1) picks the second item of the list dialog.
        assertEquals("2.4 GHz", status(top, R.id.setting_row_frequency));
        top.findViewById(R.id.setting_row_frequency).performClick();
        choose(host, 1);
        host.runUntil(() -> status(top, R.id.setting_row_frequency).equals("5 GHz"), 10000);
        // The camera stores the band as a number; a delta of 0 requires exactly 5.0.
        assertEquals(5.0, option(host.camera(), "_wlanFrequency").getAsDouble(), 0);
    }

    @Test
    public void accessPointsAreAddedEditedReorderedAndDeleted() throws Exception {
        settingsTab();
        open(host, R.id.row_cl_mode, CLModeSettingActivity.class);
        Activity aps = open(host, R.id.setting_row_cl_ap_setting, CLModeAPSettingActivity.class);
        // The add button is enabled only once the screen has loaded the camera's list.
        host.runUntil(() -> aps.findViewById(R.id.btn_add_cl_setting).isEnabled(), 10000);

        // Security index 2 needs a password; index 0 takes none, so null skips the password checks
        // in addAccessPoint.
        addAccessPoint(aps, "home", 2, "home-pass1");
        addAccessPoint(aps, "office", 0, null);
        // A newly added access point goes to the top, so the one added last is listed first, both
        // on screen and on the camera.
        host.runUntil(() -> shown(aps).equals(List.of("office", "home")), 10000);
        assertEquals(List.of("office", "home"), ssids(host));
        JsonObject home = accessPoints(host).get(1).getAsJsonObject();
        // Spinner position 2 reaches the camera as "WPA/WPA2 PSK".
        assertEquals("WPA/WPA2 PSK", home.get("security").getAsString());

        // Edit: the SSID is locked, the security comes back from the camera; a new password.
        tapRow(aps, 1);
        AlertDialog dialog = accessPointDialog();
        EditText ssid = dialog.findViewById(R.id.edit_ssid);
        assertEquals("home", ssid.getText().toString());
        assertFalse(ssid.isEnabled());
        // The dialog opens before the camera's reply sets the security, so the spinner is polled
        // until it reaches 2.
        host.runUntil(() -> ((Spinner) dialog.findViewById(R.id.text_security)).getSelectedItemPosition() == 2, 5000);
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("home-pass2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The password is read back from the camera entry, which stays null until the edit lands.
        host.runUntil(() -> "home-pass2".equals(password(host, "home")), 10000);

        // An edit is sent with priority 1: the camera connects to it first.
        host.runUntil(() -> shown(aps).equals(List.of("home", "office")), 10000);
        assertEquals(List.of("home", "office"), ssids(host));

        // Reorder: a long press on "home" and a drag below "office"; the camera takes the order.
        drag(aps, 0, 1);
        // The list shows the order while dragging; the camera gets it after the drop.
        host.runUntil(() -> shown(aps).equals(List.of("office", "home"))
                && ssids(host).equals(List.of("office", "home")), 10000);
        // The reorder keeps the edited password; the camera changes only the order.
        assertEquals(List.of("office", "home"), ssids(host));
        assertEquals("home-pass2", password(host, "home"));

        // Delete from the row's menu. (Robolectric cannot inflate the framework's popup rows in
        // the application's default theme, which the adapter's context has: the app's theme
        // stands in for it.)
        int office = shown(aps).indexOf("office");
        // Changes the theme of the whole application for the rest of this test, not just for the
        // popup.
        org.robolectric.RuntimeEnvironment.getApplication().setTheme(R.style.AppTheme);
        ((RecyclerView) aps.findViewById(R.id.cl_recycle_view)).getChildAt(office)
                .findViewById(R.id.list_item_menu).performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The listener is called directly with the first menu item, the delete entry, since no
        // popup row is tapped.
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0));
        host.runUntil(() -> shown(aps).equals(List.of("home")), 10000);
        assertEquals(List.of("home"), ssids(host));
    }

    private void addAccessPoint(Activity aps, String ssid, int security, String password) {
        aps.findViewById(R.id.btn_add_cl_setting).performClick();
        AlertDialog dialog = accessPointDialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText ssidText = dialog.findViewById(R.id.edit_ssid);
        // Setting "x" and then "" makes the field change to empty, so the dialog's check runs on
        // an empty SSID.
        ssidText.setText("x");
        ssidText.setText("");
        assertFalse("an empty SSID is refused", ok.isEnabled());
        ssidText.setText(ssid);
        ((Spinner) dialog.findViewById(R.id.text_security)).setSelection(security);
        host.runUntil(() -> ((Spinner) dialog.findViewById(R.id.text_security)).getSelectedItemPosition() == security, 5000);
        // After the spinner settles, the dialog is given time to show or hide the password field
        // for that security.
        host.settle(200, 2000);
        if (password != null) {
            EditText passwordText = dialog.findViewById(R.id.edit_password);
            passwordText.setText("short");
            // Five characters is refused; the accepted password is set only after this check.
            assertFalse("a password of five characters is refused", ok.isEnabled());
            passwordText.setText(password);
        }
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Waits until both the camera and the screen hold the new SSID, so the next add starts
        // from a settled list.
        host.runUntil(() -> ssids(host).contains(ssid) && shown(aps).contains(ssid), 10000);
    }

    /** The access point dialog once shown, its security choice set up. */
    private AlertDialog accessPointDialog() {
        // Focusability of text_security marks a dialog whose security choice is set up, not just
        // one that is showing.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_security).isFocusable(), 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Drags the row at from onto the row at to, as a long press and a move of a finger do. */
    private void drag(Activity aps, int from, int to) {
        RecyclerView list = aps.findViewById(R.id.cl_recycle_view);
        View row = list.getChildAt(from);
        // The finger stays at the horizontal centre of the row and starts at its vertical centre.
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Ends at 90% of the target row's height when moving down and 10% when moving up, so the
        // finger passes the target's midpoint. Example: target top 100, height 50, moving down,
        // gives 145.
        float end = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() * (to > from ? 0.9f : 0.1f);
        // Every event shares this down time, so the touch events form one gesture.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 800 ms is longer than the platform's default long-press timeout, so the drag starts from
        // a long press.
        host.settle(800, 1000);
        // Ten steps, each a tenth of the way. With y 25 and end 145, the finger moves to 37, 49,
        // and so on up to 145, settling between steps so the list can swap rows.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y + (end - y) * i / 10, 0));
            host.settle(50, 100);
        }
        // Lifting the finger drops the row, which is when the new order is sent to the camera.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, end, 0));
    }

    private void tapRow(Activity aps, int position) {
        RecyclerView list = aps.findViewById(R.id.cl_recycle_view);
        list.getChildAt(position).performClick();
    }

    private static String password(AppHost host, String ssid) {
        JsonArray accessPoints = accessPoints(host);
        for (int i = 0; i < accessPoints.size(); i++) {
            JsonObject ap = accessPoints.get(i).getAsJsonObject();
            // An entry without a password field is skipped; the first match wins, and null means
            // no such SSID or no password.
            if (ap.get("ssid").getAsString().equals(ssid) && ap.has("password")) {
                return ap.get("password").getAsString();
            }
        }
        return null;
    }

    @Test
    public void digestPasswordIsSetForClientMode() throws Exception {
        settingsTab();
        open(host, R.id.row_cl_mode, CLModeSettingActivity.class);
        Activity screen = open(host, R.id.setting_row_cl_digest_setting, DigestAuthenticationSettingActivity.class);
        EditText password = screen.findViewById(R.id.edit_password);
        View set = screen.findViewById(R.id.btn_digest_auth_password);
        password.setText("short");
        assertFalse(set.isEnabled());
        // Long enough, yet refused: the field shows the invalid-password error and the button
        // stays disabled.
        password.setText("pass wörd");
        assertFalse(set.isEnabled());
        assertEquals(screen.getString(R.string.error_invalid_password), password.getError().toString());
        password.setText("camera-pass");
        assertTrue(set.isEnabled());
        set.performClick();
        // The success dialog's button is "close", and pressing it finishes the screen.
        confirm(host, R.string.close);
        host.runUntil(screen::isFinishing, 10000);
        assertEquals("camera-pass", option(host.camera(), "_password").getAsString());
    }

    @Test
    public void bluetoothPowerIsSwitchedOverWifi() throws Exception {
        settingsTab();
        // The BLE side answers for the same camera, so both transports read and write one set of
        // options.
        BleCameraStandIn ble = new BleCameraStandIn(host.camera());
        ble.start();
        try {
            // Bluetooth must be on for the screen to offer the power switch.
            BluetoothAdapter.getDefaultAdapter().enable();
            Activity screen = open(host, R.id.setting_row_ble_preference, BleSettingActivity.class);
            TextView power = screen.findViewById(R.id.row_turn_on_ble).findViewById(R.id.setting_list_text);
            host.runUntil(() -> power.getText().toString().equals(screen.getString(R.string.text_turn_on_ble)), 10000);

            screen.findViewById(R.id.row_turn_on_ble).performClick();
            // Turning the camera's Bluetooth on takes a longer wait of up to 30000 ms.
            host.runUntil(() -> power.getText().toString().equals(screen.getString(R.string.text_turn_off_ble)), 30000);
            assertEquals("ON", option(host.camera(), "_bluetoothPower").getAsString());
            // The camera records the app's UUID as its paired Bluetooth device.
            assertEquals(ThetaApplication.getAppUuid(), host.camera().bluetoothDevice());

            screen.findViewById(R.id.row_turn_on_ble).performClick();
            host.runUntil(() -> power.getText().toString().equals(screen.getString(R.string.text_turn_on_ble)), 10000);
            assertEquals("OFF", option(host.camera(), "_bluetoothPower").getAsString());
        } finally {
            ble.stop();
        }
    }
}
