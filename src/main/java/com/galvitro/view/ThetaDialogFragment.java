package com.galvitro.view;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Base of the app's dialogs (framework fragments, shown with the activity's getFragmentManager()).
 */
public class ThetaDialogFragment extends DialogFragment {

    /**
     * Shows the dialog like show(manager, null), but commits allowing state loss, so it can be
     * called from a task callback that arrives after the host activity saved its state.
     */
    public void showAllowingStateLoss(FragmentManager manager) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, null);
        transaction.commitAllowingStateLoss();
    }
}
