/*
 * Shows the finished-upload screen: newInstance stores the target firmware, onCreate takes its
 * file size, and onCreateView shows a full progress bar with that size formatted in both counters.
 */
package com.galvitro.view.firmware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.api.entity.FirmwareInfo;
import com.galvitro.api.util.FirmUpManager;

/**
 * Fragment class after firmware upload is complete
 */
public class UploadCompleteFragment extends FirmBaseFragment {

    /**
     * The key only has to match between newInstance and onCreate in this class; its string value
     * is what the bundle uses.
     */
    private static final String KEY_FIRM_SIZE = "KEY_UPDATE_FIRM";

    private FirmwareInfo updateFirmInfo;
    private int firmSize;

    /**
     * create newInstance
     *
     * @return UploadCompleteFragment
     */
    public static UploadCompleteFragment newInstance(FirmwareInfo updateFirmInfo) {
        UploadCompleteFragment fragment = new UploadCompleteFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_FIRM_SIZE, updateFirmInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            updateFirmInfo = getArguments().getParcelable(KEY_FIRM_SIZE);
            // The firmware info must be present, since its size is read without a null check.
            firmSize = updateFirmInfo.getFileSize();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.fragment_firmup_complete, container,
                false);

        final String size = FirmUpManager.convertUnitSize(getActivity()
                .getApplicationContext(), firmSize);

        ProgressBar pb = (ProgressBar) mainView.findViewById(R.id.progressBar);
        // Max 1 with progress 1 always draws a full bar, so the int file size never has to serve
        // as the bar's range.
        pb.setMax(1);
        pb.setProgress(1);
        TextView updateProgress = (TextView) mainView.findViewById(R.id.update_progress);
        TextView firm_totals_size = (TextView) mainView.findViewById(R.id.firm_total_size);
        updateProgress.setText(size);
        firm_totals_size.setText(size);

        return mainView;
    }
}
