package com.galvitro.view.plugin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

import com.galvitro.R;
import com.galvitro.view.SimpleProgressDialogFragment;

/**
 * Base for the plugin setting screens. It holds the host activity as the listener and turns
 * errors into calls on it.
 */
public class PluginSettingBaseFragment extends Fragment {

    /**
     * Non-null only between attach and detach, which is why click handlers check it before use.
     */
    protected OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 22 and below only onAttach(Activity) is called.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Events the plugin screens report to the host activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * A plugin row was tapped: show the plugin selection.
         */
        void onClickSelectedPluginButton();

        /**
         * A start row was tapped: start the boot plugin on the camera.
         */
        void onClickOpenPluginSetting();

        /**
         * The selection is done (a plugin was set, or back was pressed): reload the plugins and
         * show the settings again. progress is the dialog still shown by the set task, or null.
         */
        void onClickSettingPluginButton(SimpleProgressDialogFragment progress);

        /**
         * Show an error; finish closes the screen once the user dismisses it.
         */
        void onError(String title, String message, boolean finish);
    }

    /**
     * Setting the plugin on the camera failed. The set task's progress dialog is still shown, so
     * the screen is closed when the user dismisses the error.
     */
    public void showPluginSettingErrorDialog() {
        mListener.onError(null, getString(R.string.text_plugin_setting_failed), true);
    }
}
