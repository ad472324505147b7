/*
 * Steps the user through updating a camera's firmware. Background tasks fetch the camera's
 * firmware details and a list of available firmware, and checkUpdate compares them. One fragment
 * at a time is then swapped into view_container to show no info, the latest version, a download,
 * an upload or completion. The fragments call back through the listener methods, and the download
 * and upload callbacks set the state field before replacing the view, so state tracks the shown
 * step and decides what the back key does. Both fetched results are kept in fields, so a later
 * button press can run the comparison once the other half arrives.
 */
package com.galvitro;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.galvitro.api.entity.CameraFirmInfo;
import com.galvitro.api.entity.FirmwareInfo;
import com.galvitro.api.entity.FirmwareInfoList;
import com.galvitro.api.util.FirmUpManager;
import com.galvitro.connectiontask.GetCameraInfoAsyncTask;
import com.galvitro.connectiontask.GetFirmwareJsonAsyncTask;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.http.reference.FirmWareCancel;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.NetworkSwitcher;
import com.galvitro.util.WifiController;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.firmware.CameraFirmFragment;
import com.galvitro.view.firmware.DownloadingFragment;
import com.galvitro.view.firmware.FirmBaseFragment;
import com.galvitro.view.firmware.LatestFragment;
import com.galvitro.view.firmware.LatestInfoFragment;
import com.galvitro.view.firmware.NoInfoFragment;
import com.galvitro.view.firmware.StartDownloadFragment;
import com.galvitro.view.firmware.StartUploadFragment;
import com.galvitro.view.firmware.UploadCompleteFragment;
import com.galvitro.view.firmware.UploadingFragment;

import java.io.File;
import java.util.List;

/**
 * FirmwareUpdate Function Activity.
 */
public class FirmwareUpdateActivity extends SettingTabBaseActivity implements FirmBaseFragment.OnFragmentInteractionListener {

    private static final String TAG = "FirmwareUpdateActivity";

    /**
     * Camera firmware details from the last successful camera-info fetch, null until then;
     * onClickGetFirmInfoListButton checks it before comparing. onCreate stores it only for the one
     * supported model name, while the check button stores it for any model.
     */
    private CameraFirmInfo cameraFirmInfo;
    /**
     * Firmware list from the last successful fetch, null until then; onClickCheckCameraFirmButton
     * checks it before comparing. onFirmLatest and changeStartUploadView read it directly, so they
     * need a fetch to have succeeded first.
     */
    private FirmwareInfoList firmwareInfoList;
    /**
     * Current step, read only by dispatchKeyEvent to block, pass on or confirm the back key. It
     * starts at BEFORE_DL, so back shows the finish confirmation until another state is set.
     */
    private FirmUpState state = FirmUpState.BEFORE_DL;

    /**
     * Last cancel prompt shown by onCancel, kept so a finished download or upload, or an error,
     * can close a prompt that is still open.
     */
    private FirmUpCancelDialog firmUpCancelDialog;
    /**
     * Spinner shared with the nested dialogs: FirmUpCancelDialog replaces it when a cancel is
     * confirmed, and ErrorDialog dismisses it when shown. The cancel-button and connect handlers
     * here also dismiss it once their work is done.
     */
    private SimpleProgressDialogFragment progress;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the base class's onCreate runs with
        // this layout already in place.
        setContentView(R.layout.activity_firmware_update);
        super.onCreate(savedInstanceState);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Reads the camera's firmware info in the background. If the camera can't be reached, only
        // the firmware list is fetched and shown. If it answers with the supported model name, the
        // list is fetched too and compared; any other model shows the no-info view. Every task
        // here runs on the thread pool executor, so it can run alongside other AsyncTasks instead
        // of queuing on the serial default.
        new GetCameraInfoAsyncTask(getApplicationContext(), getFragmentManager(), new GetCameraInfoAsyncTask.CallBackTask() {
            @Override
            public void onError() {
                // Camera unreachable: fetch the list alone. On success it is stored for a later
                // comparison and shown by itself; on error or cancel the no-info view is shown.
                new GetFirmwareJsonAsyncTask(getApplicationContext(), getFragmentManager(), new GetFirmwareJsonAsyncTask.FirmwareInfoListener() {
                    @Override
                    public void onError() {
                        changeNoInfoView();
                    }

                    @Override
                    public void onComplete(FirmwareInfoList firmwareInfoList) {
                        FirmwareUpdateActivity.this.firmwareInfoList = firmwareInfoList;
                        changeLatestFirmView(firmwareInfoList);
                    }

                    @Override
                    public void onCancel() {
                        changeNoInfoView();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onComplete(CameraFirmInfo cameraFirmInfo) {
                // Only this exact model name leads to the comparison, and this is the only branch
                // in onCreate that stores the camera info.
                if ("RICOH THETA V".equals(cameraFirmInfo.getModelName())) {
                    FirmwareUpdateActivity.this.cameraFirmInfo = cameraFirmInfo;
                    new GetFirmwareJsonAsyncTask(getApplicationContext(), getFragmentManager(), new GetFirmwareJsonAsyncTask.FirmwareInfoListener() {
                        @Override
                        public void onError() {
                            // List unavailable, so only the camera's own firmware details are
                            // shown; a later button press can still fetch the list and compare.
                            changeCameraFirmView(cameraFirmInfo);
                        }

                        @Override
                        public void onComplete(FirmwareInfoList result) {
                            FirmwareUpdateActivity.this.firmwareInfoList = result;
                            // Here firmwareInfoList is the field that was just set to result, so
                            // both arguments are the fresh data.
                            checkUpdate(firmwareInfoList, cameraFirmInfo);
                        }

                        @Override
                        public void onCancel() {
                            changeCameraFirmView(cameraFirmInfo);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    changeNoInfoView();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // This runs right after the task is started and before any callback, so the no-info view
        // is the first thing shown. The callbacks later replace it on the main thread.
        changeNoInfoView();
    }

    /**
     * Check firmware update of camera.
     */
    private void checkUpdate(FirmwareInfoList firmwareInfoList, CameraFirmInfo cameraFirmInfo) {
        // Finds the list entry matching the camera's current firmware. No match means the camera
        // runs firmware the list doesn't contain, so only a dialog is shown and the current view
        // is left in place.
        FirmwareInfo currentFirmInfo = firmwareInfoList.getFromCameraFirmInfo(cameraFirmInfo);
        if (currentFirmInfo == null) {
            showDifferentFirmwareDialog();
        } else if (firmwareInfoList.isLatestVersion(currentFirmInfo)) {
            // The camera already runs the newest listed version, so the latest view is shown and
            // any cached files are deleted.
            changeLatestView(currentFirmInfo.getVersion());
        } else {
            // The camera is behind the list. A file downloaded earlier can skip straight to
            // upload, but only the first file in the folder is checked, and it is matched by its
            // file name against the list.
            List<File> downloadFiles = FirmUpManager.getFirmFiles(getApplicationContext());
            if (!downloadFiles.isEmpty()) {
                FirmwareInfo updateFirmInfo = firmwareInfoList.getFromFileName(downloadFiles.get(0).getName());
                if (updateFirmInfo == null) {
                    // The cached file matches no list entry, so a fresh download is offered.
                    changeStartDownloadView(firmwareInfoList, cameraFirmInfo);
                } else {
                    if (firmwareInfoList.isLatestVersion(updateFirmInfo)) {
                        // Compares the camera's version with the cached file's entry. For example,
                        // with the camera behind and the cached file naming the newest entry, FULL
                        // or DIFF opens the upload view without a progress bar, and LATEST shows
                        // the latest view. Any other result falls back to a download.
                        switch (currentFirmInfo.checkFirmUpType(updateFirmInfo)) {
                            case FULL:
                                changeStartUploadView(cameraFirmInfo, updateFirmInfo, false);
                                break;
                            case DIFF:
                                changeStartUploadView(cameraFirmInfo, updateFirmInfo, false);
                                break;
                            case LATEST:
                                changeLatestView(currentFirmInfo.getVersion());
                                break;
                            default:
                                changeStartDownloadView(firmwareInfoList, cameraFirmInfo);
                                break;
                        }
                    } else {
                        // The cached file is an older entry than the newest one in the list, so a
                        // fresh download is offered instead of uploading it.
                        changeStartDownloadView(firmwareInfoList, cameraFirmInfo);
                    }
                }
            } else {
                // Nothing is cached yet, so the download view is offered.
                changeStartDownloadView(firmwareInfoList, cameraFirmInfo);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClickCheckCameraFirmButton() {
        // Re-reads the camera info when the user asks. On error it offers to switch the network to
        // the camera, and it calls itself again after a successful switch or a successful direct
        // connection, so the check can repeat several times.
        new GetCameraInfoAsyncTask(getApplicationContext(), getFragmentManager(), new GetCameraInfoAsyncTask.CallBackTask() {
            @Override
            public void onError() {
                switchNetworkToCamera(R.string.text_warning_connect_thetav_title, R.string.text_failed_to_get_camera_version_message, new NetworkSwitcher.SimpleListener() {
                    @Override
                    public void onSuccess() {
                        onClickCheckCameraFirmButton();
                    }

                    @Override
                    public void onFailure() {
                        Log.d(TAG, "onClickCheckCameraFirmButton：onFailure");
                        // thetaService is fetched lazily from the application before starting a
                        // connection. The check is retried only if startThetaConnection reports
                        // success.
                        if (thetaService == null) {
                            ThetaApplication.getInstance();
                            thetaService = ThetaApplication.getThetaService();
                        }
                        try {
                            // The check is retried only when startThetaConnection returns true. A
                            // false result shows the disconnect dialog instead.
                            if (thetaService.startThetaConnection()) {
                                onClickCheckCameraFirmButton();
                            } else {
                                showDisconnectToThetavDialog();
                            }
                        } catch (RemoteException e) {
                            // A RemoteException is only logged, so no dialog appears and the check
                            // is not retried.
                            Log.d(TAG, "onClickCheckCameraFirmButton：onFailure：RemoteException", e);
                        }
                    }
                });
            }

            @Override
            public void onComplete(CameraFirmInfo result) {
                // Stored before the model test, so any model's info ends up in the field, unlike
                // in onCreate.
                cameraFirmInfo = result;
                if ("RICOH THETA V".equals(result.getModelName())) {
                    // Compare only if the list was already fetched. Otherwise show the camera's
                    // details and leave the comparison to onClickGetFirmInfoListButton.
                    if (FirmwareUpdateActivity.this.firmwareInfoList != null) {
                        checkUpdate(FirmwareUpdateActivity.this.firmwareInfoList, result);
                    } else {
                        changeCameraFirmView(result);
                    }
                } else if ("RICOH THETA S".equals(result.getModelName()) || "RICOH THETA SC".equals(result.getModelName())) {
                    // Two other model names get a dialog saying the connected camera isn't the
                    // supported one. Any remaining name gets the different-firmware dialog.
                    showSSCFirmwareDialog();
                } else {
                    showDifferentFirmwareDialog();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** {@inheritDoc} */
    @Override
    public void onClickGetFirmInfoListButton() {
        // With internet, fetch the list and store it, then compare if camera info is known or show
        // the list alone if not. Errors and cancels only show a toast and leave the view as it is.
        if (WifiController.isConnectedToInternet(getApplicationContext())) {
            new GetFirmwareJsonAsyncTask(getApplicationContext(), getFragmentManager(), new GetFirmwareJsonAsyncTask.FirmwareInfoListener() {

                @Override
                public void onError() {
                    Toast.makeText(getApplicationContext(), R.string.text_internet_unavailable, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onComplete(FirmwareInfoList result) {
                    firmwareInfoList = result;
                    if (cameraFirmInfo != null) {
                        checkUpdate(firmwareInfoList, cameraFirmInfo);
                    } else {
                        changeLatestFirmView(result);
                    }
                }

                @Override
                public void onCancel() {
                    Toast.makeText(getApplicationContext(), R.string.text_internet_unavailable, Toast.LENGTH_LONG).show();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without internet, offer to switch networks. On success the method calls itself, so
            // connectivity is checked again before the fetch; on failure only a toast is shown.
            WifiController.switchNetworkToInternet(getApplicationContext(), getFragmentManager(), R.string.text_connect_internet_title, R.string.text_failed_to_get_json_message, new NetworkSwitcher.SimpleListener() {
                @Override
                public void onSuccess() {
                    //Internet connection and self Call.
                    onClickGetFirmInfoListButton();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(getApplicationContext(), R.string.text_internet_unavailable, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClickFirmDownloadButton() {
        //Check Internet connection.
        if (WifiController.isConnectedToInternet(getApplicationContext())) {
            // DOWNLOADING makes the back key do nothing while the downloading fragment runs. The
            // state is set before the view changes.
            state = FirmUpState.DOWNLOADING;
            changeDownloadingView(firmwareInfoList, cameraFirmInfo);
        } else {
            //Network change
            switchNetworkToGeneralNetworkIfConnectedOsc(R.string.text_connect_internet_title, R.string.text_failed_to_download_firmware_message, new NetworkSwitcher.SimpleListener() {
                @Override
                public void onSuccess() {
                    state = FirmUpState.DOWNLOADING;
                    changeDownloadingView(firmwareInfoList, cameraFirmInfo);
                }
            });
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStartFirmUpload(FirmwareInfo uploadFirmInfo) {
        // UPLOADING blocks the back key for the whole upload.
        state = FirmUpState.UPLOADING;
        changeUploadingView(cameraFirmInfo, uploadFirmInfo);
    }

    /** {@inheritDoc} */
    @Override
    public void onFirmDownLoadCancelButton() {
        // Returns to before-download. The spinner shown when the cancel was confirmed is dismissed
        // before the start-download view is rebuilt.
        state = FirmUpState.BEFORE_DL;
        if (progress != null && progress.getShowsDialog()) {
            progress.dismissAllowingStateLoss();
        }
        changeStartDownloadView(firmwareInfoList, cameraFirmInfo);
    }

    /** {@inheritDoc} */
    @Override
    public void onFirmUpLoadCancelButton(FirmwareInfo updateFirmInfo) {
        // Same as the download cancel, but for upload: BEFORE_UL, then the start-upload view for
        // the same file with the progress bar off.
        state = FirmUpState.BEFORE_UL;
        if (progress != null && progress.getShowsDialog()) {
            progress.dismissAllowingStateLoss();
        }
        changeStartUploadView(cameraFirmInfo, updateFirmInfo, false);
    }


    /** {@inheritDoc} */
    @Override
    public void onCancel(String message, FirmWareCancel firmWareCancel) {
        // Shown without a title. It is kept in firmUpCancelDialog so completion or an error can
        // close it. The FirmWareCancel object is the one the dialog's OK button flags.
        firmUpCancelDialog = new FirmUpCancelDialog(null, message, firmWareCancel);
        firmUpCancelDialog.showAllowingStateLoss(getFragmentManager());
    }

    /** {@inheritDoc} */
    @Override
    public void onClickDetailInfoButton() {
        // After leaving the camera network when needed, opens the firmware info page in a browser.
        // The address is three string resources joined in this order: protocol, host and path.
        switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.server_protocol) +
                                getString(R.string.server_webhost) +
                                getString(R.string.uri_theta_firmware)));
                startActivity(intent);
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void onFirmDownLoadError() {
        // Download failed: return to BEFORE_DL and the start-download view, then record a tracking
        // event.
        state = FirmUpState.BEFORE_DL;
        changeStartDownloadView(firmwareInfoList, cameraFirmInfo);
        GoogleAnalyticsTracking.track(this, "uiAction", "firmware_update_download_error", "error from firmware_download");
    }

    /** {@inheritDoc} */
    @Override
    public void onFirmDownLoadComplete(FirmwareInfo uploadFirmInfo) {
        // A cancel prompt no longer applies once the download is done, so it is closed. AFTER_DL
        // makes the back key ask for confirmation. This is the only call that opens the
        // start-upload view with isShowProgress set to true.
        firmUpCancelDialogDismiss();
        state = FirmUpState.AFTER_DL;
        changeStartUploadView(cameraFirmInfo, uploadFirmInfo, true);
        GoogleAnalyticsTracking.track(this, "uiAction", "firmware_update_download_complete", uploadFirmInfo.getVersion());
    }


    /** {@inheritDoc} */
    @Override
    public void onFirmUploadError(FirmwareInfo uploadFirmInfo) {
        // Upload failed: return to BEFORE_UL, and the same file is offered for upload again.
        state = FirmUpState.BEFORE_UL;
        changeStartUploadView(cameraFirmInfo, uploadFirmInfo, false);
        GoogleAnalyticsTracking.track(this, "uiAction", "firmware_update_upload_error", uploadFirmInfo.getVersion());
    }

    /** {@inheritDoc} */
    @Override
    public void onFirmUploadComplete(FirmwareInfo uploadFirmInfo) {
        // Upload done: close any cancel prompt and set AFTER_UL. The complete view also deletes
        // the downloaded files.
        firmUpCancelDialogDismiss();
        state = FirmUpState.AFTER_UL;
        changeUpdateCompleteView(uploadFirmInfo);
        GoogleAnalyticsTracking.track(this, "uiAction", "firmware_update_upload_complete", uploadFirmInfo.getVersion());
    }

    /** {@inheritDoc} */
    @Override
    public void onThetaConnectError(int titleId, int messageId) {
        // A spinner covers the switch to the camera network. After a successful switch, or a
        // successful direct connection, checkFirmUp runs again if the fragment on screen is the
        // start-upload one.
        progress = new SimpleProgressDialogFragment();
        progress.showAllowingStateLoss(getFragmentManager());
        switchNetworkToCamera(titleId, messageId, new NetworkSwitcher.SimpleListener() {
            @Override
            public void onSuccess() {
                if (progress != null && progress.getShowsDialog()) {
                    progress.dismissAllowingStateLoss();
                }
                Fragment fragment = getFragmentManager().findFragmentById(R.id.view_container);
                if (fragment != null && fragment instanceof StartUploadFragment) {
                    ((StartUploadFragment) fragment).checkFirmUp();
                }
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "onThetaConnectError：onFailure");
                // If the switch fails, it tries to connect through thetaService, taking it from
                // the application if it isn't set yet.
                if (thetaService == null) {
                    ThetaApplication.getInstance();
                    thetaService = ThetaApplication.getThetaService();
                }
                try {
                    if (!thetaService.startThetaConnection()) {
                        //Can't connect to theta.
                        showDisconnectToThetavDialog();
                    } else {
                        if (progress != null && progress.getShowsDialog()) {
                            progress.dismissAllowingStateLoss();
                        }
                        Fragment fragment = getFragmentManager().findFragmentById(R.id.view_container);
                        if (fragment != null && fragment instanceof StartUploadFragment) {
                            ((StartUploadFragment) fragment).checkFirmUp();
                        }
                    }
                } catch (RemoteException e) {
                    Log.d(TAG, "onThetaConnectError：onFailure：RemoteException", e);
                } finally {
                    if (progress != null && progress.getShowsDialog()) {
                        progress.dismissAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onCancel() {
                // If the user cancels the switch, only the spinner is closed, and the current view
                // stays as it is.
                if (progress != null && progress.getShowsDialog()) {
                    progress.dismissAllowingStateLoss();
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void onDifferentFirmTypeError(CameraFirmInfo cameraFirmInfo) {
        // Shows a dialog that doesn't finish the activity. The camera info the fragment passed in
        // is then stored and used to rebuild the download view.
        ErrorDialog alertDialog = new ErrorDialog(getString(R.string.text_Different_firm_type_title), getString(R.string.text_Different_firm_type_message), false);
        alertDialog.showAllowingStateLoss(getFragmentManager());
        this.cameraFirmInfo = cameraFirmInfo;
        changeStartDownloadView(firmwareInfoList, cameraFirmInfo);
    }

    /** {@inheritDoc} */
    @Override
    public void onError(String title, String message, boolean finish) {
        // An error first closes any open cancel prompt. If finish is true, the dialog's close
        // button also ends the activity.
        firmUpCancelDialogDismiss();
        ErrorDialog alertDialog = new ErrorDialog(title, message, finish);
        alertDialog.showAllowingStateLoss(getFragmentManager());
    }

    /**
     * Does nothing when no cancel prompt exists or it isn't showing as a dialog.
     */
    private void firmUpCancelDialogDismiss() {
        if (firmUpCancelDialog != null && firmUpCancelDialog.getShowsDialog()) {
            firmUpCancelDialog.dismissAllowingStateLoss();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onFirmLatest() {
        // Needs firmwareInfoList to be set. It shows the newest entry's version, and through
        // changeLatestView it also sets LATEST and deletes cached files.
        changeLatestView(firmwareInfoList.getLatestFirmInfo().getVersion());
    }

    /** {@inheritDoc} */
    @Override
    public void onDifferentFirmware() {
        showDifferentFirmwareDialog();
    }

    /** {@inheritDoc} */
    @Override
    public void onUploadError() {
        showDisconnectToThetavDialog();
    }


    /**
     * Show camera firmware view.
     *
     * @param cameraFirmInfo Camera firmware information.
     */
    private void changeCameraFirmView(CameraFirmInfo cameraFirmInfo) {
        // Each change view method replaces whatever fragment is in view_container, so only one
        // step is on screen at a time.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        CameraFirmFragment cameraFirmFragment = CameraFirmFragment.newInstance(cameraFirmInfo);
        // The firmware checks call back asynchronously, so commitAllowingStateLoss lets this run
        // after the activity state has been saved, where commit would throw.
        transaction.replace(R.id.view_container, cameraFirmFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the fetched list by itself, used when no camera info is available to compare against.
     */
    private void changeLatestFirmView(FirmwareInfoList firmwareInfoList) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        LatestInfoFragment latestInfoFragment = LatestInfoFragment.newInstance(firmwareInfoList);
        transaction.replace(R.id.view_container, latestInfoFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Show start download view.
     *
     * @param firmwareInfoList FirmwareInfo list.
     */
    private void changeStartDownloadView(FirmwareInfoList firmwareInfoList, CameraFirmInfo cameraFirmInfo) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        StartDownloadFragment startDownloadFragment = StartDownloadFragment.newInstance(firmwareInfoList, cameraFirmInfo);
        transaction.replace(R.id.view_container, startDownloadFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Empties the firmware folder before the download begins, so no older file is left for
     * checkUpdate's first-file lookup. It uses plain commit, so unlike most view changes it must
     * run before the activity's state is saved.
     */
    private void changeDownloadingView(FirmwareInfoList firmwareInfoList, CameraFirmInfo cameraFirmInfo) {
        //Remove all files in firmware folder.
        FirmUpManager.deleteAllFirmFile(getApplicationContext());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        DownloadingFragment downloadingFragment = DownloadingFragment.newInstance(firmwareInfoList, cameraFirmInfo);
        transaction.replace(R.id.view_container, downloadingFragment);
        transaction.commit();
    }

    private void changeStartUploadView(CameraFirmInfo cameraFirmInfo, FirmwareInfo uploadFirmInfo, boolean isShowProgress) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Always passes the list field rather than a parameter. isShowProgress is true only right
        // after a download completes.
        StartUploadFragment startUploadFragment = StartUploadFragment.newInstance(firmwareInfoList, cameraFirmInfo, uploadFirmInfo, isShowProgress);
        transaction.replace(R.id.view_container, startUploadFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Plain commit here too, so this must run before the activity's state is saved.
     */
    private void changeUploadingView(CameraFirmInfo cameraFirmInfo, FirmwareInfo uploadFirmInfo) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        UploadingFragment uploadFragment = UploadingFragment.newInstance(cameraFirmInfo, uploadFirmInfo);
        transaction.replace(R.id.view_container, uploadFragment);
        transaction.commit();
    }

    /**
     * Deletes the downloaded files once the upload has succeeded. It uses plain commit, with the
     * same timing rule as the uploading view.
     */
    private void changeUpdateCompleteView(FirmwareInfo uploadFirmInfo) {
        //Remove all files in firmware folder.
        FirmUpManager.deleteAllFirmFile(getApplicationContext());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        UploadCompleteFragment uploadCompleteFragment = UploadCompleteFragment.newInstance(uploadFirmInfo);
        transaction.replace(R.id.view_container, uploadCompleteFragment);
        transaction.commit();
    }

    private void changeLatestView(String latestFirmVersion) {
        // LATEST lets the back key leave the screen normally. Cached files are deleted because
        // nothing is left to upload.
        state = FirmUpState.LATEST;
        //Remove all files in firmware folder.
        FirmUpManager.deleteAllFirmFile(getApplicationContext());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        LatestFragment latestFragment = LatestFragment.newInstance(latestFirmVersion);
        transaction.replace(R.id.view_container, latestFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The placeholder view shown first in onCreate and whenever neither fetch gives usable data.
     */
    private void changeNoInfoView() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        NoInfoFragment noInfoFragment = NoInfoFragment.newInstance();
        transaction.replace(R.id.view_container, noInfoFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * show error dialog
     */
    public void showDifferentFirmwareDialog() {
        // The title is null, so the dialog shows only the message.
        ErrorDialog alertDialog = new ErrorDialog(null, getString(R.string.text_Different_firmware_message), false);
        alertDialog.showAllowingStateLoss(getFragmentManager());
    }

    public void showSSCFirmwareDialog() {
        // Shown for the two other model names from the camera check.
        ErrorDialog alertDialog = new ErrorDialog(getString(R.string.text_not_connected_to_thetav_title), getString(R.string.text_not_connected_to_thetav_message), false);
        alertDialog.showAllowingStateLoss(getFragmentManager());
    }

    public void showDisconnectToThetavDialog() {
        // Shown when the camera can't be reached or a direct connection fails, and also from
        // onUploadError.
        ErrorDialog alertDialog = new ErrorDialog(getString(R.string.text_failed_to_camera_title), getString(R.string.text_failed_to_camera_message), false);
        alertDialog.showAllowingStateLoss(getFragmentManager());
    }

    /**
     * Error dialog class definition.
     */
    public static class ErrorDialog extends ThetaDialogFragment {

        /**
         * Bundle keys for the dialog's arguments.
         */
        private static final String TITLE = "TITLE";
        private static final String MESSAGE = "MESSAGE";
        private static final String FINISH = "FINISH";

        /**
         * The no-arg constructor lets the framework recreate the fragment. The arguments bundle is
         * restored with it, so the title, message and finish flag survive.
         */
        public ErrorDialog() {
        }

        public ErrorDialog(String title, String message, boolean finish) {
            // Puts the values into this same object's arguments through newInstance, which returns
            // this rather than a new dialog.
            this.newInstance(title, message, finish);
        }


        /**
         * A use method.
         *
         * @return Instace of Dialog
         */
        public ErrorDialog newInstance(String title, String message, boolean finish) {

            Bundle args = new Bundle();
            args.putString(TITLE, title);
            args.putString(MESSAGE, message);
            args.putBoolean(FINISH, finish);

            // The values are kept in the arguments bundle rather than in fields, so they outlive
            // re-creation.
            this.setArguments(args);

            return this;
        }


        /** {@inheritDoc} */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final String title = getArguments().getString(TITLE);
            final String message = getArguments().getString(MESSAGE);
            final boolean isActivityFinish = getArguments().getBoolean(FINISH);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));

            // A null title leaves the dialog untitled.
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            // Neither back nor an outside touch closes it, so only the close button does, and that
            // button finishes the activity when the flag is true.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (isActivityFinish) {
                        getActivity().finish();
                    }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);

            //Dismiss the progress dialog if it is shown.
            SimpleProgressDialogFragment progress = ((FirmwareUpdateActivity) getActivity()).progress;
            // The cast requires the host to be FirmwareUpdateActivity. Showing an error also
            // clears that activity's spinner.
            if (progress != null && progress.getShowsDialog()) {
                progress.dismissAllowingStateLoss();
            }

            return dialog;
        }
    }

    /**
     * FirmUp cancel dialog.
     */
    public static class FirmUpCancelDialog extends ThetaDialogFragment {

        private static final String TITLE = "TITLE";
        private static final String MESSAGE = "MESSAGE";
        /**
         * Kept in a field, not the bundle. After re-creation through the no-arg constructor it is
         * null, which the OK handler checks.
         */
        private FirmWareCancel firmWareCancel;


        public FirmUpCancelDialog() {
        }

        public FirmUpCancelDialog(String title, String message, FirmWareCancel firmWareCancel) {
            this.newInstance(title, message, firmWareCancel);
        }


        /**
         * A use method.
         *
         * @return Instace of Dialog
         */
        public FirmUpCancelDialog newInstance(String title, String message, FirmWareCancel firmWareCancel) {

            Bundle args = new Bundle();
            args.putString(TITLE, title);
            args.putString(MESSAGE, message);

            this.setArguments(args);
            this.firmWareCancel = firmWareCancel;
            // Records a cancel-request tracking event each time a cancel prompt is built, whether
            // or not the user confirms.
            GoogleAnalyticsTracking.track(getActivity(), "uiAction", "firmware_update_download_cancel", "cancel from firmware_update");

            return this;
        }


        /** {@inheritDoc} */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final String title = getArguments().getString(TITLE);
            final String message = getArguments().getString(MESSAGE);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));

            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity is read before the dialog dismisses itself. A new spinner then
                    // replaces the activity's one and stays up until a cancel-button handler or an
                    // error dismisses it. Finally the cancel flag is set.
                    FirmwareUpdateActivity activity = (FirmwareUpdateActivity) getActivity();
                    dismissAllowingStateLoss();
                    activity.progress = new SimpleProgressDialogFragment();
                    activity.progress.showAllowingStateLoss(getFragmentManager());
                    if (firmWareCancel != null) {
                        firmWareCancel.setCancelFlg(true);
                    }
                }
            });

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining only closes the prompt; the running transfer is left
                            // alone.
                            dismissAllowingStateLoss();
                        }
                    });

            AlertDialog dialog = builder.create();


            return dialog;
        }
    }

    /**
     * Firmware update activity finish confirm dialog.
     */
    public static class FirmUpFinishDialog extends ThetaDialogFragment {

        /**
         * Bundle keys for the dialog's arguments, as in ErrorDialog.
         */
        private static final String TITLE = "TITLE";
        private static final String MESSAGE = "MESSAGE";
        private static final String FINISH = "FINISH";

        public FirmUpFinishDialog() {
        }

        public FirmUpFinishDialog(String title, String message, boolean finish) {
            // Stores the values on this object through newInstance, the same way ErrorDialog does.
            this.newInstance(title, message, finish);
        }


        /**
         * A use method.
         *
         * @return Dialog of instance.
         */
        public FirmUpFinishDialog newInstance(String title, String message, boolean finish) {

            Bundle args = new Bundle();
            args.putString(TITLE, title);
            args.putString(MESSAGE, message);
            args.putBoolean(FINISH, finish);

            this.setArguments(args);

            return this;
        }


        /** {@inheritDoc} */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final String title = getArguments().getString(TITLE);
            final String message = getArguments().getString(MESSAGE);
            final boolean isActivityFinish = getArguments().getBoolean(FINISH);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));

            if (title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message);

            // OK closes the dialog and ends the activity when the flag is true. The back-key path
            // always passes true.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissAllowingStateLoss();
                    if (isActivityFinish) {
                        getActivity().finish();
                    }
                }
            });

            // Cancel only closes the dialog. Unlike ErrorDialog, setCancelable(false) isn't called
            // here.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }
            );
            AlertDialog dialog = builder.create();

            return dialog;
        }
    }

    /**
     * Only the key-down of the back key is intercepted; every other event, including its key-up,
     * goes to super. During a download or upload the key is consumed and does nothing. At LATEST
     * it behaves normally, and in any other state a finish confirmation is shown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean ret;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (state == FirmUpState.DOWNLOADING || state == FirmUpState.UPLOADING) {
                        ret = true;
                    } else if (state == FirmUpState.LATEST) {
                        ret = super.dispatchKeyEvent(event);
                    } else {
                        FirmUpFinishDialog alertDialog = new FirmUpFinishDialog(null, getString(R.string.text_finish_frimup_message), true);
                        alertDialog.showAllowingStateLoss(getFragmentManager());
                        ret = true;
                    }
                    break;
                default:
                    ret = super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /**
     * Only DOWNLOADING, UPLOADING and LATEST change how dispatchKeyEvent treats the back key.
     * Every other value shows the finish confirmation.
     */
    public enum FirmUpState {
        NO_DATA,
        ONLY_CAM_FW,
        ONLY_FW_INFO,
        CAN_DOWNLOAD,
        CAN_UPLOAD,
        DOWNLOADING,
        UPLOADING,
        LATEST,
        BEFORE_DL,
        AFTER_DL,
        BEFORE_UL,
        AFTER_UL
    }

    /**
     * Opens the screen at once if the app is in the foreground. Otherwise it stores a listener in
     * the shared onActivityStartListener that opens it when called, and each background call
     * replaces the earlier listener.
     */
    public static void startView(Activity activity) {
        if (isApplicationForeground(activity)) {
            startOtherCaptureSetting(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startOtherCaptureSetting(activity);
                }
            };
        }
    }

    private static void startOtherCaptureSetting(Activity activity) {
        Intent intent = new Intent(activity, FirmwareUpdateActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, an existing instance in the task has the activities above
        // it cleared and receives the intent in onNewIntent instead of being recreated. The
        // request code is 1.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 1);
    }

}
