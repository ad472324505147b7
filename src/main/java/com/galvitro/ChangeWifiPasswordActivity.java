/*
 * Provides a settings screen where the user types a new Wi-Fi password for the connected camera
 * and sends it after confirming. The OK button is enabled only while the entered length lies
 * between the two length constants. Pressing it opens a confirmation dialog, whose positive button
 * starts ChangeWifiPasswordTask. The task shows a progress dialog, sends the password through
 * ThetaController off the main thread, and turns the outcome into a ChangeWifiPasswordResult that
 * selects a completion dialog or a toast. Losing the camera connection, whether reported by the
 * event receiver or found in onResume, shows a toast and closes the screen.
 */
package com.galvitro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.WifiController;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;

public class ChangeWifiPasswordActivity extends SettingTabBaseActivity {

    /**
     * Outcome of one password change attempt, produced in doInBackground and consumed by the
     * switch in onPostExecute.
     */
    private enum ChangeWifiPasswordResult {
        SUCCESS,
        FAIL_CAMERA_DISCONNECTED,
        FAIL_DEVICE_BUSY,
        FAIL_INVALID_VALUE
    }

    /**
     * Inclusive bounds on the password length that checkPassword accepts.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;
    private static final int MAX_PASSWORD_LENGTH = 63;

    private Button okButton;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_change_wifi_password);

        super.onCreate(savedInstanceState);

        // The result stays canceled unless something later calls setResult again, which nothing in
        // this class does.
        setResult(RESULT_CANCELED);

        // Only Wi-Fi loss and general disconnection matter here, and both close the screen after
        // the connection-failure toast.
        eventReceiver = ThetaEventReceiver.getInstance(
            getApplicationContext(),
            new ThetaEventReceiver.ThetaEventCallback() {
                @Override
                public void onWifiConnect() {
                }

                @Override
                public void onWifiDisconnect() {
                    failedToConnectToast.show();
                    finish();
                }

                @Override
                public void onBleConnect() {
                }

                @Override
                public void onBleDisconnect() {
                }

                @Override
                public void onDisconnect() {
                    failedToConnectToast.show();
                    finish();
                }
            });

        okButton = (Button) findViewById(R.id.btn_change_wifi_password);
        // The click opens only the confirmation dialog, and the password is sent from that
        // dialog's positive button.
        okButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeWifiPasswordConfirmDialog changeWifiPasswordConfirm =
                        new ChangeWifiPasswordConfirmDialog();
                    changeWifiPasswordConfirm.show(getFragmentManager(), null);
                }
            });

        passwordEditText = (EditText) findViewById(R.id.wifi_password);
        // LengthFilter stops input at 63 characters, so the upper bound in checkPassword normally
        // holds for typed text and the lower bound decides the button state.
        passwordEditText.setFilters(
            new InputFilter[] {
                new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH) });

        passwordEditText.addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
                }

                @Override
                public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Re-evaluated after every edit, so the button state follows the current
                    // length.
                    checkPassword();
                }
            });

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on every resume, because the camera may have disconnected while the screen was
        // in the background.
        if (checkCameraIsConnected()) {
            TextView wifiStatusListText = (TextView) findViewById(R.id.setting_list_text);
            wifiStatusListText.setText(R.string.text_wifi_status);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String ssid = WifiController.getSSID(wifiManager);
            // A null SSID is shown as the disconnected label instead of an empty status.
            if (ssid == null) {
                ssid = getString(R.string.text_wifi_status_disconnected);
            }
            TextView wifiStatus = (TextView) findViewById(R.id.setting_list_status);
            wifiStatus.setText(ssid);
        } else {
            failedToConnectToast.show();
            finish();
        }
    }

    /**
     * Enables OK only for lengths from 8 to 63 inclusive, so 7 characters leave it disabled, 8
     * enable it, and 63 still enable it.
     */
    private void checkPassword() {
        int passwordLength = passwordEditText.length();
        if (MIN_PASSWORD_LENGTH <= passwordLength &&
            MAX_PASSWORD_LENGTH >= passwordLength) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }

    /**
     * If the app is not in the foreground, the launch is deferred by storing a listener in the
     * shared onActivityStartListener field, and the screen opens only when that listener's
     * onStartActivity is called.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startViewChangeWifiPassword(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewChangeWifiPassword(activity);
                }
            };
        }
    }

    private static void startViewChangeWifiPassword(final Activity activity) {
        Intent changeWifiPasswordIntent = new Intent(activity, ChangeWifiPasswordActivity.class);
        // With CLEAR_TOP and SINGLE_TOP together, an instance already in the task is brought
        // forward with the activities above it removed, and no duplicate is stacked on top.
        changeWifiPasswordIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        changeWifiPasswordIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(changeWifiPasswordIntent);
    }

    public static class ChangeWifiPasswordConfirmDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setMessage(R.string.text_change_wifi_password_confirm);
            builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The host is assumed to be ChangeWifiPasswordActivity, since the cast and the
                    // inner-class construction below depend on it.
                    ChangeWifiPasswordActivity activity = (ChangeWifiPasswordActivity) getActivity();
                    // The password is read at the moment of confirmation and passed to the task as
                    // its single argument.
                    activity.new ChangeWifiPasswordTask().execute(activity.passwordEditText.getText().toString());
                    GoogleAnalyticsTracking.track(activity, "uiAction", "change_wifi_password", "execution");
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }


    public static class CompleteChangeWifiPasswordDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setMessage(R.string.text_change_wifi_password_done);
            builder.setPositiveButton(R.string.btn_label_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }


    /**
     * Inner, not static, so it can reach the activity's fragment manager, toasts and finish() from
     * its callbacks.
     */
    private class ChangeWifiPasswordTask extends AsyncTask<String, Void, ChangeWifiPasswordResult> {
        private SimpleProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before the background work starts, and kept in a field so
            // onPostExecute can dismiss it.
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected ChangeWifiPasswordResult doInBackground(String... password) {
            // Starts as SUCCESS and is replaced only when one of the catch blocks below runs.
            ChangeWifiPasswordResult result = ChangeWifiPasswordResult.SUCCESS;
            try {
                ThetaController theta = ThetaController.getInstance(getApplicationContext());
                theta.setOptions(new Options()
                    .setWifiPassword(password[0]));
            } catch (ThetaException te) {
                Log.e("ChangeWifiPasswordTask", "error occurred when set wifiPassword.", te);
                // Map camera API error status codes to results
                if (1002 == te.getStatus() ||
                    1007 == te.getStatus()) {
                    // For example, a ThetaException with status 1007 produces FAIL_DEVICE_BUSY,
                    // and the screen stays open so the user can try again.
                    result = ChangeWifiPasswordResult.FAIL_DEVICE_BUSY;
                } else if (1006 == te.getStatus()) {
                    result = ChangeWifiPasswordResult.FAIL_INVALID_VALUE;
                } else {
                    // Any status other than 1002, 1006 or 1007 is treated like a lost connection.
                    result = ChangeWifiPasswordResult.FAIL_CAMERA_DISCONNECTED;
                }
            } catch (ThetaIOException te) {
                Log.e("ChangeWifiPasswordTask", "error occurred when set wifiPassword.", te);
                // I/O failures are always reported as a lost connection.
                result = ChangeWifiPasswordResult.FAIL_CAMERA_DISCONNECTED;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ChangeWifiPasswordResult result) {
            // Dismisses only if the progress fragment still has a live dialog, and allows state
            // loss so the dismissal does not fail if the activity's state was already saved.
            if (dialog != null) {
                if (dialog.getDialog() != null) {
                    dialog.dismissAllowingStateLoss();
                }
            }

            switch (result) {
                case SUCCESS:
                    // Show Dialog(completed)
                    new CompleteChangeWifiPasswordDialog().show(getFragmentManager(), null);
                    break;
                // This is the only result that closes the screen, and it matches how the event
                // receiver handles disconnection.
                case FAIL_CAMERA_DISCONNECTED:
                    failedToConnectToast.show();
                    finish();
                    break;
                case FAIL_DEVICE_BUSY:
                    deviceBusyToast.show();
                    break;
                // An invalid value leaves the screen open with the entered text in place, so the
                // user can correct it.
                case FAIL_INVALID_VALUE:
                    Toast.makeText(getApplicationContext(),
                                    getString(R.string.error_invalid_password),
                                    Toast.LENGTH_LONG)
                         .show();
                    break;
                default:
            }
        }

    }

}
