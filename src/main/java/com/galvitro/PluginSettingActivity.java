/*
 * Hosts the plugin settings screen, swapping a settings fragment and a selection fragment in one
 * container, both built from the plugin list carried in the launching intent. Fragment button
 * callbacks start camera tasks on the thread pool. One task reads camera state and boots a plugin
 * only when none is running. Another refetches the plugin list and redraws the settings view.
 * Failures are shown through the nested ErrorDialog, which can finish the activity when closed,
 * and startView either launches at once or stores a deferred launch in the inherited listener.
 */
package com.galvitro;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.galvitro.connectiontask.GetCameraStatusTask;
import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.PluginsControlAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.http.entity.Plugins;
import com.galvitro.lib.http.entity.State;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.plugin.PluginSelectedFragment;
import com.galvitro.view.plugin.PluginSettingBaseFragment;
import com.galvitro.view.plugin.PluginSettingFragment;

import java.util.ArrayList;

public class PluginSettingActivity extends ThetaBaseActivity implements PluginSettingBaseFragment.OnFragmentInteractionListener {

    private final static String TAG = PluginSettingActivity.class.getSimpleName();
    /**
     * Intent extra key: startPluginView writes the plugin list under it and onCreate reads it
     * back.
     */
    private static final String EXTENDED_APPLICATIONS = "EXTENDED_APPLICATIONS";
    private SimpleProgressDialogFragment progress;
    /**
     * Both fragments are built from this list; onClickSettingPluginButton replaces it with the
     * fetched result, so a later switch to the selection view uses the newest list.
     */
    private ArrayList<Plugins> pluginsList;
    private static final String PLUGIN_URL = "/plugin";
    /**
     * Action string passed to PluginsControlAsyncTask to ask the camera to start the plugin.
     */
    private static final String PLUGIN_ACTION_BOOT = "boot";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plugin_setting_top);
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // Null if the extra is absent; it is handed to the fragment unchanged.
        pluginsList = intent.getParcelableArrayListExtra(EXTENDED_APPLICATIONS);
        changePluginSettingView();
    }

    public static void startView(final Activity activity, final ArrayList<Plugins> pluginsList) {
        // In the background no activity starts; the assignment overwrites any pending launch, so
        // only the last call's list is kept for when the listener fires.
        if (isApplicationForeground(activity)) {
            startPluginView(activity, pluginsList);
        } else {
            // Defer the launch until the app comes back to the foreground
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startPluginView(activity, pluginsList);
                }
            };
        }
    }

    private static void startPluginView(final Activity activity,final ArrayList<Plugins> pluginsList) {
        Intent intent = new Intent(activity, PluginSettingActivity.class);
        // SINGLE_TOP with CLEAR_TOP removes activities above an existing instance in the task and
        // delivers the intent to that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putParcelableArrayListExtra(EXTENDED_APPLICATIONS, pluginsList);
        activity.startActivity(intent);
    }




    /**
     * Replaces whatever fills view_container. commitAllowingStateLoss lets this run after
     * onSaveInstanceState, for example from an async callback, at the cost that the swap may be
     * lost if state is restored.
     */
    private void changePluginSettingView() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        PluginSettingFragment pluginSettingFragment = PluginSettingFragment.newInstance(pluginsList);
        transaction.replace(R.id.view_container, pluginSettingFragment);
        transaction.commitAllowingStateLoss();
    }


    @Override
    public void onClickSelectedPluginButton() {
        // Same container as changePluginSettingView, so the two views swap back and forth without
        // stacking.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        PluginSelectedFragment pluginSelectedFragment = PluginSelectedFragment.newInstance(pluginsList);
        transaction.replace(R.id.view_container, pluginSelectedFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClickOpenPluginSetting() {

        // Two network steps: first read camera state, then send the boot command only if the state
        // allows it.
        GetStateAsyncTask getStateAsyncTask = new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
            @Override
            public void onComplete(State result) {
                // An already running plugin counts as an error case: the user is told, it is
                // tracked, and the screen closes without sending boot.
                if (result.isPluginRunning()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.text_plugin_started), Toast.LENGTH_LONG).show();
                    GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "start_plugin", "error with plugin is started");
                    finish();
                } else {
                    PluginsControlAsyncTask pluginsControlAsyncTask = new PluginsControlAsyncTask(getApplicationContext(), PLUGIN_ACTION_BOOT,
                        new PluginsControlAsyncTask.PluginsControlCallback() {
                            @Override
                            public void onComplete() {
                                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "start_plugin", "success");
                                finish();
                            }

                            @Override
                            public void onError(ThetaCommandResult result) {
                                ErrorDialog alertDialog = new ErrorDialog(null, getString(R.string.text_plugin_start_failed), true);
                                alertDialog.showAllowingStateLoss(getFragmentManager());
                            }
                    });
                    // Runs only in the not-running branch, after the state read has finished.
                    // Success closes the screen; failure shows a dialog that also finishes on
                    // close.
                    pluginsControlAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onError(ThetaCommandResult result) {
                // If the state cannot be read, the screen closes without trying to boot.
                failedToConnectToast.show();
                finish();
            }
        });
        getStateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onClickSettingPluginButton(SimpleProgressDialogFragment simpleProgressDialogFragment) {
        // The task receives the caller's progress dialog and fragment manager along with the
        // callback.
        GetCameraStatusTask getCameraStatusTask = new GetCameraStatusTask(getApplicationContext(), getFragmentManager(), simpleProgressDialogFragment, new GetCameraStatusTask.GetCameraStatusCallback() {

            @Override
            public void onComplete(ArrayList<Plugins> rsPluginsList , State state) {
                // Stored before redrawing so that both the new settings fragment and the analytics
                // label use the fetched list.
                pluginsList = rsPluginsList;
                changePluginSettingView();
                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "select_plugin", GoogleAnalyticsTracking.makeSelectedPluginLabel(getApplicationContext(), pluginsList));
            }

            @Override
            public void onError(ThetaCommandResult result) {
                ErrorDialog alertDialog = new ErrorDialog(null, getString(R.string.text_plugin_getting_failed), true);
                alertDialog.showAllowingStateLoss(getFragmentManager());
                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "select_plugin", "fail");
            }
        });
        getCameraStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Generic error path for fragments; the caller decides the title, message and whether closing
     * the dialog ends the activity.
     */
    @Override
    public void onError(String title, String message, boolean finish){
        ErrorDialog alertDialog = new ErrorDialog(title,message,finish);
        alertDialog.showAllowingStateLoss(getFragmentManager());
    }

    /**
     * Modal error dialog whose title, message and finish flag travel in fragment arguments, so
     * onCreateDialog reads them rather than fields.
     */
    public static class ErrorDialog extends ThetaDialogFragment {
        private static final String TITLE = "TITLE";
        private static final String MESSAGE = "MESSAGE";
        private static final String FINISH = "FINISH";

        public ErrorDialog() {
        }

        public ErrorDialog(String title, String message, boolean finish ){
            // newInstance fills this instance's arguments and returns this, so the constructor
            // only needs to call it.
            newInstance(title,message,finish);
        }
        public ErrorDialog newInstance(String title, String message , boolean finish) {
            Bundle args = new Bundle();
            args.putString(TITLE, title);
            args.putString(MESSAGE, message);
            args.putBoolean(FINISH, finish);
            setArguments(args);
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString(TITLE);
            String message = getArguments().getString(MESSAGE);
            // False also when the key is missing, so the activity stays open by default.
            final boolean isActivityFinish = getArguments().getBoolean(FINISH);
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            // A null title, as every caller in this activity except onError passes, leaves the
            // dialog without a title.
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            // Cancel is blocked on the builder, on outside touches and on the fragment itself, so
            // only the Close button dismisses the dialog.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                    // Closing the dialog ends the hosting activity when the flag is true; boot and
                    // list-fetch failures pass true.
                    if(isActivityFinish) {
                        getActivity().finish();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            // The cast ties this dialog to PluginSettingActivity as its host; any other host would
            // throw ClassCastException.
            SimpleProgressDialogFragment progress = ((PluginSettingActivity) getActivity()).progress;
            // The progress dialog is dismissed only if it exists and is set to show as a dialog,
            // so the error is not left under a spinner.
            if (progress != null &&  progress.getShowsDialog()) {
                progress.dismissAllowingStateLoss();
            }
            return dialog;
        }
    }
}
