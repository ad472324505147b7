/*
 * Shows a dialog that asks the user to open the system Wi-Fi settings and reports the outcome
 * through an optional CallbackResult. OK launches the Wi-Fi settings screen for a result and
 * leaves the dialog up. When that screen returns, onWifiSettingResult fires and the dialog closes.
 * The No button, or cancelling the dialog, calls onCancel and closes it.
 */
package com.galvitro.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import com.galvitro.R;
import com.galvitro.view.ThetaDialogFragment;

public class ConnectWifiDialog extends ThetaDialogFragment {

    /**
     * CallbackResult
     */
    public interface CallbackResult{
        public void onWifiSettingResult();
        public void onCancel();
    }

    /**
     * May be null; every call site checks it before use.
     */
    ConnectWifiDialog.CallbackResult callbackResult = null;
    int titleId = 0;
    int massageId = 0;

    public ConnectWifiDialog(int titleId, int massageId, CallbackResult callbackResult) {
        this.titleId = titleId;
        this.massageId = massageId;
        this.callbackResult = callbackResult;
    }

    static final int REQUEST_CODE_OPEN_WIFI_SETTING = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),R.style.ThetaDialog));
        // A titleId of 0 means no title is set; the message is always set.
        if(titleId != 0) {
            builder.setTitle(titleId);
        }
        builder.setMessage(massageId);
        // The buttons get null listeners here and real ones after show(), because builder
        // listeners dismiss the dialog on click. Listeners set directly on the shown buttons keep
        // it open while Wi-Fi settings is in front.
        builder.setPositiveButton(R.string.btn_label_ok, null);
        builder.setNegativeButton(R.string.btn_label_no, null);

        // show() has to run first, because getButton returns the buttons only once the dialog
        // exists.
        AlertDialog alerdialog = builder.show();

        Button positiveButton = alerdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                // The request code routes the returned result to onActivityResult on this
                // fragment.
                startActivityForResult(intent, REQUEST_CODE_OPEN_WIFI_SETTING);
            };
        });
        Button negativeButton = alerdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( callbackResult != null ) {
                    callbackResult.onCancel();
                }
                dismiss();
            };
        });

        dialog = alerdialog;
        return dialog;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored, and the dialog stays open.
        switch(requestCode) {
            case REQUEST_CODE_OPEN_WIFI_SETTING:
                if( callbackResult != null ) {
                    callbackResult.onWifiSettingResult();
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if( callbackResult != null ) {
            callbackResult.onCancel();
        }
        dismiss();
    }
}
