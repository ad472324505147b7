/*
 * Shows a dialog for entering or editing a camera access point's SSID, security type and password,
 * then sends the result to the camera with SetAccessPointAsyncTask. onCreateDialog reads the
 * AccessPoint stored by newInstance, fills the form and wires listeners that keep the OK button
 * enabled only while the SSID and password pass checkPassword's rules. The spinner listener writes
 * the shared fields itemId and security, which checkPassword and setAccessPoint later read. The
 * hosting Activity must implement NoticeDialogListener, cast in onAttach, and is told when the
 * camera accepts the setting or when the user cancels.
 */
package com.galvitro.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galvitro.R;
import com.galvitro.camera.settingvalue.AppClSecurity;
import com.galvitro.connectiontask.SetAccessPointAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.lib.http.entity.AccessPoint;
import com.galvitro.util.PasswordUtil;
import com.galvitro.view.ThetaDialogFragment;

public class AccessPointSettingDialog extends ThetaDialogFragment {
    private static String TAG = AccessPointSettingDialog.class.getSimpleName();

    private static final String ACCESS_POINT_INFO = "ACCESS_POINT_INFO";
    /**
     * These limits drive checkPassword: a WPA key is 8 to 63 ASCII characters or exactly 64 hex
     * digits, and a WEP key is exactly 5 or 13 ASCII characters or exactly 10 or 26 hex digits.
     */
    private static final int WPA_MIN_PASSWORD_LENGTH = 8;
    private static final int WPA_MAX_PASSWORD_LENGTH = 64;
    private static final int WPA_MAX_ASCII_PASSWORD_LENGTH = 63;
    private static final int WEP_MIN_ASCII_PASSWORD_LENGTH = 5;
    private static final int WEP_MAX_ASCII_PASSWORD_LENGTH = 13;
    private static final int WEP_MAX_PASSWORD_LENGTH = 26;
    private static final String HEX_64_STRING_PATTERN = "[a-fA-F0-9]{64}";
    private static final String HEX_26_STRING_PATTERN = "[a-fA-F0-9]{26}";
    private static final String HEX_10_STRING_PATTERN = "[a-fA-F0-9]{10}";

    private Spinner clSecurity;

    private EditText editSsid;
    private EditText editPassword;
    private CheckBox password_checkbox;
    private Button positiveButton;
    private AccessPoint inAccessPoint;
    /**
     * Assigned in onAttach and called from both button paths, so it must be set before either
     * button is pressed.
     */
    NoticeDialogListener mListener;
    /**
     * Captured when OK is pressed so the error callback can show its Toast through this Activity
     * instead of calling getActivity after the dialog has been dismissed.
     */
    private Context context;

    /**
     * Sent as the connection priority of every access point saved here; nothing in this class
     * changes it.
     */
    private int priority_Index = 1;
    /**
     * Spinner position last chosen by the user, compared with AppClSecurity index ids; it stays 0
     * until the first user selection is handled.
     */
    private int itemId = 0;
    private String security = AppClSecurity.DEFAULT.getValue();

    /**
     * Stores the access point in the fragment arguments so onCreateDialog can read it again if the
     * fragment is recreated.
     */
    public static AccessPointSettingDialog newInstance(AccessPoint accessPoint) {
        AccessPointSettingDialog dialog = new AccessPointSettingDialog();
        Bundle args = new Bundle();
        args.putParcelable(ACCESS_POINT_INFO, accessPoint);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No parent is passed because the AlertDialog supplies the container for the view.
        final View dialogView = inflater.inflate(R.layout.dialog_access_point_setting, null);
        editSsid = (EditText) dialogView.findViewById(R.id.edit_ssid);
        editPassword = (EditText) dialogView.findViewById(R.id.edit_password);
        password_checkbox = (CheckBox) dialogView.findViewById(R.id.password_checkbox);
        clSecurity = (Spinner) dialogView.findViewById(R.id.text_security);

        // Looks up the same view as editSsid through the same id, so the hint lands on the SSID
        // field.
        EditText lable_Ssid = (EditText) dialogView.findViewById(R.id.edit_ssid);
        lable_Ssid.setHint(String.format(getString(R.string.text_hint), getString(R.string.label_cl_ssid)));
        editPassword.setHint(String.format(getString(R.string.text_hint), getString(R.string.label_cl_password)));

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.ThetaDialog_AP));
        builder.setView(dialogView);
        builder.setTitle(R.string.title_access_point_setting);

        String[] selectArray = AppClSecurity.getNameStringList(getActivity());
        // The access point is dereferenced at once, so newInstance must have been given a non-null
        // one.
        inAccessPoint = getArguments().getParcelable(ACCESS_POINT_INFO);

        // A known SSID means an existing entry is being edited, so the field is locked and only
        // the security settings and password can change.
        if (inAccessPoint.getSsid() != null) {
            editSsid.setText(inAccessPoint.getSsid());
            editSsid.setEnabled(false);
            editSsid.setFocusable(false);
        }

        editSsid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ssidValidate();
            }
        });

        ArrayAdapter<String> security_adapter
                = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        security_adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        security_adapter.addAll(selectArray);

        clSecurity.setAdapter(security_adapter);
        clSecurity.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spinner = (Spinner) parent;

                // The spinner's focusable flag marks its first selection event: 168 clears it, the
                // first callback sets it again and restores the saved security, and the selection
                // that restoring triggers then runs the else branch.
                if (!clSecurity.isFocusable()) {
                    clSecurity.setFocusable(true);
                    settingPreviousValue(spinner);
                } else {
                    itemId = spinner.getSelectedItemPosition();

                    if (AppClSecurity.NONE.getIndexId() == itemId) {
                        editPassword.setVisibility(View.GONE);
                        password_checkbox.setVisibility(View.GONE);
                        security = AppClSecurity.NONE.getValue();
                    } else if (AppClSecurity.WPA.getIndexId() == itemId) {
                        editPassword.setVisibility(View.VISIBLE);
                        password_checkbox.setVisibility(View.VISIBLE);
                        security = AppClSecurity.WPA.getValue();
                        // Caps typing at 64 characters, the longest key checkPassword accepts for
                        // WPA; WEP below is capped at 26.
                        editPassword.setFilters(
                                new InputFilter[]{new InputFilter.LengthFilter(WPA_MAX_PASSWORD_LENGTH)});
                    } else {
                        editPassword.setVisibility(View.VISIBLE);
                        password_checkbox.setVisibility(View.VISIBLE);
                        security = AppClSecurity.WEP.getValue();
                        editPassword.setFilters(
                                new InputFilter[]{new InputFilter.LengthFilter(WEP_MAX_PASSWORD_LENGTH)});
                    }
                    // Rechecks at once because the password rules change with the security type.
                    checkPassword();

                    // A watcher is added on each handled selection; because checkPassword only
                    // reads the current field values, extra watchers just repeat the same check.
                    editPassword.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            checkPassword();
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Called after the listener is attached so the first onItemSelected takes the restore
        // branch at 120.
        clSecurity.setFocusable(false);

        password_checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked shows the password as plain text; unchecked masks it again.
                if (isChecked) {
                    editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds a new AccessPoint from the form instead of changing the argument
                        // object.
                        AccessPoint outAccessPoint = new AccessPoint();
                        setAccessPoint(outAccessPoint);

                        context = getActivity();
                        new SetAccessPointAsyncTask(getActivity(), outAccessPoint, new SetAccessPointAsyncTask.CallBackTask() {
                            @Override
                            public void onComplete() {
                                mListener.onDialogPositiveClick(AccessPointSettingDialog.this);
                                // dismissAllowingStateLoss is used because the task can finish
                                // after the Activity has saved its state, when a plain dismiss
                                // would throw.
                                dismissAllowingStateLoss();
                            }

                            @Override
                            public void onError(ThetaCommandResult result) {
                                Log.d(TAG, "setAccessPoint:onError result=" + result);
                                dismissAllowingStateLoss();
                                // Only these three results produce a toast; any other error closes
                                // the dialog without a message and without calling the listener.
                                switch (result) {
                                    case FAIL_MODE_MISMATCH:
                                    case FAIL_MISSING_PARAMETER:
                                    case FAIL_INVALID_PARAMETER:
                                        Toast.makeText(context, context.getText(R.string.text_fail_ap), Toast.LENGTH_LONG).show();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).execute();
                    }
                }
        );

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mListener.onDialogNegativeClick(AccessPointSettingDialog.this);
                dismissAllowingStateLoss();
            }
        });

        AlertDialog dialog = builder.create();
        // AlertDialog creates its buttons when shown, so show must run before getButton or
        // positiveButton would be null for the checks.
        dialog.show();
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // The SSID watcher is attached only after positiveButton exists, since ssidValidate
        // enables or disables it.
        editSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ssidValidate();
            }
        });

        return dialog;
    }

    /**
     * Maps the saved security string to a fixed spinner position: NONE gives 0, WEP gives 1, and
     * any other value, such as WPA, gives 2. A null security leaves the spinner at its default
     * position.
     */
    private void settingPreviousValue(Spinner spinner) {
        if (inAccessPoint.getSecurity() != null) {
            int select_position = 2;
            String cmpSecurity = inAccessPoint.getSecurity();
            if (AppClSecurity.NONE.getValue().equals(cmpSecurity)) {
                select_position = 0;
            } else if (AppClSecurity.WEP.getValue().equals(cmpSecurity)) {
                select_position = 1;
            }
            spinner.setSelection(select_position);
        }
    }

    /**
     * Fills accessPoint from the current form and copies the IP allocation, address, subnet mask
     * and gateway unchanged from the incoming access point when they are set. The password is left
     * out when NONE is selected, so a typed password is not sent for an open network.
     */
    private void setAccessPoint(AccessPoint accessPoint) {
        accessPoint.setSecurity(security);
        accessPoint.setConnectionPriority(priority_Index);
        if (editSsid.getText() != null) {
            accessPoint.setSsid(editSsid.getText().toString());
        }
        if (editPassword.getText() != null && AppClSecurity.NONE.getIndexId() != itemId) {
            accessPoint.setPassword(editPassword.getText().toString());
        }
        if (inAccessPoint.getIpAddressAllocation() != null) {
            accessPoint.setIpAddressAllocation(inAccessPoint.getIpAddressAllocation());
        }
        if (inAccessPoint.getIpAddress() != null) {
            accessPoint.setIpAddress(inAccessPoint.getIpAddress());
        }
        if (inAccessPoint.getSubnetMask() != null) {
            accessPoint.setSubnetMask(inAccessPoint.getSubnetMask());
        }
        if (inAccessPoint.getDefaultGateway() != null) {
            accessPoint.setDefaultGateway(inAccessPoint.getDefaultGateway());
        }

        // Every access point saved through this dialog is marked as a stealth SSID.
        accessPoint.setSsidStealth(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Enables OK only for a non-empty SSID and a key that fits the selected type; other types such
     * as NONE always pass. WPA examples: 7 characters is refused; 64 hex digits is accepted; a
     * 20-character ASCII phrase is accepted; 64 non-hex characters is refused. WEP examples:
     * "1a2b3c4d5e" passes as 10 hex digits even though 10 is not a valid ASCII length; "hello"
     * passes as 5 ASCII characters; 8 ASCII characters is refused.
     */
    private void checkPassword() {
        if (editSsid.getText().length() <= 0) {
            positiveButton.setEnabled(false);
        } else {
            int passwordLength = editPassword.length();
            String passwordPhrase = editPassword.getText().toString();

            if (AppClSecurity.WPA.getIndexId() == itemId) {
                if (passwordLength < WPA_MIN_PASSWORD_LENGTH) {
                    positiveButton.setEnabled(false);
                } else if (passwordPhrase.matches(HEX_64_STRING_PATTERN)) {
                    positiveButton.setEnabled(true);
                } else if (passwordLength <= WPA_MAX_ASCII_PASSWORD_LENGTH) {
                    if (PasswordUtil.checkAscii(passwordPhrase)) {
                        positiveButton.setEnabled(true);
                    } else {
                        positiveButton.setEnabled(false);
                    }
                } else {
                    positiveButton.setEnabled(false);
                }
            } else if (AppClSecurity.WEP.getIndexId() == itemId) {
                // The hex forms are tested first, so a key of 10 or 26 hex digits is accepted
                // whatever checkAscii would say.
                if (passwordPhrase.matches(HEX_10_STRING_PATTERN)) {
                    positiveButton.setEnabled(true);
                } else if (passwordPhrase.matches(HEX_26_STRING_PATTERN)) {
                    positiveButton.setEnabled(true);
                } else if (PasswordUtil.checkAscii(passwordPhrase)) {
                    if (passwordLength == WEP_MIN_ASCII_PASSWORD_LENGTH) {
                        positiveButton.setEnabled(true);
                    } else if (passwordLength == WEP_MAX_ASCII_PASSWORD_LENGTH) {
                        positiveButton.setEnabled(true);
                    } else {
                        positiveButton.setEnabled(false);
                    }
                } else {
                    positiveButton.setEnabled(false);
                }
            } else {
                positiveButton.setEnabled(true);
            }
        }
    }

    /**
     * Called on SSID focus changes and edits; an empty SSID disables OK at once, otherwise
     * checkPassword applies the full rules for the selected security type.
     */
    private void ssidValidate() {
        if (editSsid.getText().length() <= 0) {
            positiveButton.setEnabled(false);
        } else {
            checkPassword();
        }
    }


    /**
     * Implemented by the hosting Activity; the positive call comes only after the camera accepts
     * the setting, and the negative call comes when Cancel is pressed.
     */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(ThetaDialogFragment dialog);

        public void onDialogNegativeClick(ThetaDialogFragment dialog);
    }
}
