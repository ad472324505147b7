/*
 * Shows a CircleProgressBar in a full-screen, untitled, non-cancellable dialog with a transparent
 * background, and passes progress updates through to it. ThetaBaseActivity.rejectTransition is set
 * when the dialog starts and cleared on dismiss. The bar exists only after onCreateDialog, so
 * setMaxProgress stores the max and setProgress applies it again before each update.
 */
package com.galvitro.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.galvitro.R;
import com.galvitro.ThetaBaseActivity;

public class CircleProgressDialogFragment extends DialogFragment {
    private static final int LINE_CAP_ON = 1;
    /**
     * The line weight is in scaled pixels and is converted to pixels by setLineWeight.
     */
    private static final int LINE_WEIGHT_DIALOG = 7;
    private int max;
    CircleProgressBar progresCircle;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, so this step comes first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.progress_dialog_all_thumb);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        progresCircle = (CircleProgressBar)dialog.findViewById(R.id.circle_progress_bar);
        progresCircle.setLineCap(LINE_CAP_ON);
        setLineWeight(LINE_WEIGHT_DIALOG);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        ThetaBaseActivity.rejectTransition = true;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ThetaBaseActivity.rejectTransition = false;
    }
    /**
     * This uses getActivity and progresCircle, so it only works once the fragment is attached and
     * the dialog has been created; setLineCap needs the bar too.
     */
    public void setLineWeight(final int lineWeight) {

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // scaledDensity includes the user's font scale. A weight of 7 at a scaledDensity of 2.0
        // gives a 14 px stroke.
        final float scale = metrics.scaledDensity;

        progresCircle.setWeight((int) (lineWeight  * scale));
    }
    public void setLineCap(final int LineCap) {
        progresCircle.setLineCap(LineCap);
    }

    public void setMaxProgress(final int max) {
        this.max = max;
        if (progresCircle != null) {
            progresCircle.setMax(max);
        }
    }
    public void setProgress(final int val) {
        if (progresCircle != null) {
            // Max is set again on every update, so a value stored by setMaxProgress before the bar
            // existed still takes effect. Updates made before onCreateDialog are dropped.
            progresCircle.setMax(this.max);
            progresCircle.setProgress(val);
            progresCircle.invalidate(); // Make sure to draw each time you update the VIEW
        }
    }

}
