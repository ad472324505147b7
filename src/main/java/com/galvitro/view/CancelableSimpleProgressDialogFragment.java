package com.galvitro.view;

import android.content.DialogInterface;

/**
 * A SimpleProgressDialogFragment that the back key closes; onCancelCallBack then stops what it
 * was waiting for.
 */
public abstract class CancelableSimpleProgressDialogFragment extends SimpleProgressDialogFragment {

    public CancelableSimpleProgressDialogFragment() {
        setCancelable(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancelCallBack();
    }

    /**
     * Called when the user cancels the dialog.
     */
    public abstract void onCancelCallBack();
}
