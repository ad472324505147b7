/*
 * Lets the user enter a new password and send it to the device. Every edit runs checkPassword,
 * which shows an error for non-ASCII text and enables the set button only for 8 to 63 characters.
 * The button sends the text through SetOptionsAsyncTask. Success opens SettigCompleteDialog, whose
 * Close button finishes the screen. A busy device shows a toast, and any other error shows a toast
 * and closes. Connection-loss events also close the screen, and finish releases the event
 * receiver.
 */
package com.galvitro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.PasswordUtil;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.settingrow.SettingRow;

public class DigestAuthenticationSettingActivity extends SettingTabBaseActivity  {


    private static String TAG = DigestAuthenticationSettingActivity.class.getSimpleName();
    /**
     * The maximum is used both as the input length filter and as the upper validity bound.
     */
    private static final int MAX_PASSWORD_LENGTH = 63;
    private static final int MIN_PASSWORD_LENGTH = 8;

    /**
     * Serial number text.
     */
    private TextView textSerialNumber = null;

    /**
     * Entered password.
     */
    private EditText editPassword = null;

    /**
     * Password setting button.
     */
    private SettingRow passWordSetButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_digest_authentication);

        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        editPassword = (EditText) findViewById(R.id.edit_password);
        editPassword.setHint(String.format(getString(R.string.text_hint), getString(R.string.label_cl_password)));
        // The filter stops the text from growing past 63 characters, so the upper bound in
        // checkPassword is met for any text the field holds.
        editPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH)});
        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The password is re-validated after every change, including deletions, so the
                // button state always matches the current text.
                checkPassword();
            }
        });

        passWordSetButton = (SettingRow) findViewById(R.id.btn_digest_auth_password);
        // The button starts disabled because the field starts empty, which is below the minimum
        // length.
        passWordSetButton.setSettingEnabled(false);
        passWordSetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is read when the button is clicked, not when it was enabled.
                new SetOptionsAsyncTask(getApplicationContext(),new Options().setPassword(editPassword.getText().toString()), new SetOptionsAsyncTask.CallBackTask() {
                    @Override
                    public void onComplete(Options options) {

                        SettigCompleteDialog digestCompleteDialog = new SettigCompleteDialog();
                        digestCompleteDialog.showAllowingStateLoss(getFragmentManager());
                    }

                    @Override
                    public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                        Log.d(TAG,"SetOptionsAsyncTask:onError result=" + result);

                        // A busy device leaves the screen open so the user can try again. Any
                        // other error closes the screen.
                        if (result.equals(com.galvitro.connectiontask.ThetaCommandResult.FAIL_DEVICE_BUSY )) {
                            deviceBusyToast.show();
                        } else {

                            failedToConnectToast.show();
                            finish();
                        }
                    }
                }).execute();


            }
        });


        eventReceiver = ThetaEventReceiver.getInstance(getApplicationContext(), new ThetaEventReceiver.ThetaEventCallback() {
            @Override
            public void onWifiConnect() {
                // ignore
            }

            @Override
            public void onWifiDisconnect() {
                failedToConnectToast.show();
                finish();
            }

            @Override
            public void onBleConnect() {
                // ignore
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
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Releases the event receiver and finishes the activity.
     */
    @Override
    public void finish() {
        // The null check covers a finish that happens before onCreate has assigned the receiver.
        if( eventReceiver != null ) {
            eventReceiver.destroy();
        }
        super.finish();
    }

    /**
     * Same deferral as in DeviceInfoActivity: start now when in the foreground, otherwise store a
     * listener that replaces any earlier one.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startDigestSettingView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startDigestSettingView(activity);
                }
            };
        }
    }

    private static void startDigestSettingView(Activity activity) {
        Intent intent = new Intent(activity, DigestAuthenticationSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Check entered password and display error if neccessary.
     */
    private void checkPassword() {
        // An error message appears only for non-ASCII text; a bad length just disables the button.
        // Examples: empty text gives no error and a disabled button; "abc" gives no error and a
        // disabled button because 3 is below 8; 8 ASCII characters enable the button.
        int passLength = editPassword.length();

        if (!PasswordUtil.checkAscii(editPassword.getText().toString()) && passLength > 0) {
                editPassword.setError(getString(R.string.error_invalid_password));
                passWordSetButton.setSettingEnabled(false);
        } else {
            editPassword.setError(null);

            if (MIN_PASSWORD_LENGTH <= passLength && MAX_PASSWORD_LENGTH >= passLength) {
                passWordSetButton.setSettingEnabled(true);
            } else {
                passWordSetButton.setSettingEnabled(false);
            }
        }
    }

    /**
     * Confirmation dialog. Its single Close button finishes the host activity and then records an
     * analytics event.
     */
    public static class SettigCompleteDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setMessage(R.string.text_setting_complete);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    getActivity().finish();

                    GoogleAnalyticsTracking.track(getActivity().getApplicationContext(), "uiAction", "change_clmode_password", "execution");
                }
            });


            AlertDialog dialog = builder.create();
            // Blocking both outside touches and cancel means the Close button is the only way to
            // dismiss the dialog.
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);

            return dialog;
        }
    }
}
