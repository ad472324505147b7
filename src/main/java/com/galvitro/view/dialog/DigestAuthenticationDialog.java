package com.galvitro.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.galvitro.R;
import com.galvitro.view.ThetaDialogFragment;

/**
 * Asks for the digest-authentication password of a camera found on the network (client mode).
 * The user name is the camera's service name. The host activity must implement
 * NoticeDialogListener; it gets the credentials on OK and the dialog on Cancel.
 */
public class DigestAuthenticationDialog extends ThetaDialogFragment {

    private static final String SERVICE_NAME = "SERVICE_NAME";

    private NoticeDialogListener mListener;

    public static DigestAuthenticationDialog newInstance(String serviceName) {
        DigestAuthenticationDialog dialog = new DigestAuthenticationDialog();
        Bundle args = new Bundle();
        args.putString(SERVICE_NAME, serviceName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String serviceName = getArguments().getString(SERVICE_NAME);

        final EditText editPassword = new EditText(getActivity());
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editPassword.setHint(String.format(getString(R.string.text_hint), getString(R.string.label_cl_password)));

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
        builder.setTitle(serviceName);
        builder.setView(editPassword);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onDigestAuthPositiveClick(serviceName, editPassword.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onDigestAuthNegativeClick(DigestAuthenticationDialog.this);
            }
        });
        setCancelable(false);
        return builder.create();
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
     * The host activity's answer to the dialog's buttons.
     */
    public interface NoticeDialogListener {
        /**
         * OK: retry the connection with these credentials.
         */
        void onDigestAuthPositiveClick(String authUser, String authPass);

        /**
         * Cancel: no password was given.
         */
        void onDigestAuthNegativeClick(ThetaDialogFragment dialog);
    }
}
