/*
 * Fetches the file named by the fileUri extra through GetImageAsyncTask and opens the saved result
 * in CameraSphereViewActivity. Callers go through startView, which opens this screen at once or,
 * when the app is in the background, stores the launch in the shared onActivityStartListener to
 * run later. The transfer starts only once storage write permission is granted, either in onCreate
 * or in onRequestPermissionsResult. Progress drives the bar, and the viewer launch after success
 * uses the same open-now-or-defer pattern. A null result and every error end the screen.
 */
package com.galvitro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvitro.connectiontask.CloseSessionAsyncTask;
import com.galvitro.connectiontask.GetImageAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.eventlistener.OnActivityStartListener;

public class TransferPostviewActivity extends ThetaBaseActivity {

    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2;

    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_postview);

        // Android 6, API 23以上でパーミッシンの確認
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so in this branch the transfer starts only from
            // onRequestPermissionsResult after the user answers.
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE);

        }else{
            startGetImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults array, as from an interrupted request, counts as a denial:
                // the permission notice is shown and the screen closes.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGetImage();
                }else{
                    checkPermission.show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void startGetImage() {
        String fileUri = getIntent().getStringExtra("fileUri");
        final ProgressBar progressBar = (ProgressBar) findViewById(
                R.id.transfer_progress_postview);

        // The deleteCameraPhoto flag passed to the task comes from the private RICOH_THETA
        // preferences; a key that was never written yields false.
        SharedPreferences sharedPreferences = getSharedPreferences("RICOH_THETA",
                Activity.MODE_PRIVATE);
        boolean deleteCameraPhoto = sharedPreferences.getBoolean(
                "SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", false);

        new GetImageAsyncTask(getApplicationContext(), fileUri, deleteCameraPhoto, new GetImageAsyncTask.CallBack() {
            @Override
            public void onStart(long size) {

            }

            @Override
            public void onProgress(int percent) {
                progressBar.setProgress(percent);

            }

            @Override
            public void onComplete(final String filePath) {
                // A null path means no file was produced, so the screen closes without opening the
                // viewer.
                if (filePath == null) {
                    finish();
                    return;
                }

                if (isApplicationForeground(getApplicationContext())) {
                    CameraSphereViewActivity.startView(TransferPostviewActivity.this, filePath);
                    finish();
                } else {
                    // In the background the viewer launch is stored in the shared listener field
                    // and happens only when that listener is invoked. The field holds one value,
                    // so a later assignment replaces this one.
                    onActivityStartListener = new OnActivityStartListener() {
                        @Override
                        public void onStartActivity() {
                            CameraSphereViewActivity.startView(TransferPostviewActivity.this,
                                    filePath);
                            finish();
                        }
                    };
                }
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onError(ThetaCommandResult result) {


                // Each recognised failure gets its own reaction: closing the session, a busy
                // toast, a size-over toast or a save-failure toast. Other results show nothing,
                // and the finish call below runs for all of them.
                if (result == ThetaCommandResult.FAIL_CAMERA_DISCONNECTED) {
                    new CloseSessionAsyncTask(getApplicationContext()).execute();
                } else if (result == ThetaCommandResult.FAIL_DEVICE_BUSY) {
                    deviceBusyToast.show();
                } else if (result == ThetaCommandResult.FAIL_STORE_FULL) { // サイズオーバー
                    Toast.makeText(
                            getApplicationContext(),
                            R.string.text_fail_to_transfer_size_over,
                            Toast.LENGTH_LONG
                    ).show();
                } else if (result == ThetaCommandResult.FAIL_SAVE_IMAGE) {
                    Toast.makeText(
                            getApplicationContext(),
                            R.string.err_failed_save_image,
                            Toast.LENGTH_LONG
                    ).show();
                }
                finish();
            }
        }).execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes the back key, so the user cannot leave this screen by
            // pressing back. Other keys keep their default handling.
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public static void startView(final Activity activity, final String fileUri) {
        if (isApplicationForeground(activity)) {
            startViewTransferPostview(activity, fileUri);
        } else {
            // Same deferral as in onComplete: when the app is not in the foreground, the launch is
            // kept in the static listener and nothing starts now.
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewTransferPostview(activity, fileUri);
                }
            };
        }
    }

    private static void startViewTransferPostview(final Activity activity, final String fileUri) {
        Intent intent = new Intent(activity, TransferPostviewActivity.class);
        intent.putExtra("fileUri", fileUri);
        // If an instance already exists in the task, CLEAR_TOP removes the activities above it,
        // and SINGLE_TOP reuses that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
