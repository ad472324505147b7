/*
 * Copies one image from the camera to local storage, records it in the database and can delete the
 * camera's copy. doInBackground reads the capture date in the way that suits the current
 * connection, builds a Photo, and passes a DataReceivingListener to ThetaController.getImage. That
 * listener owns the output stream: it writes each chunk and reports progress. On completion it
 * closes the file, saves the database row and restarts the LittlePlanet service. Errors raised
 * while setting up come back through onPostExecute, while success and transfer errors are reported
 * directly from the listener's callbacks.
 */
package com.galvitro.connectiontask;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.eventlistener.DataReceivingListener;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.Entry;
import com.galvitro.service.LittlePlanet;
import com.galvitro.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class GetImageAsyncTask extends AsyncTask<Void, Void, ThetaCommandResult> {

    public static interface CallBack {
        public void onProgress(int progress);

        public void onComplete(String filePath);

        public void onError(ThetaCommandResult result);

        public void onStart(long totalLength);

        public void onCancelled();
    }

    private Context applicationContext;
    private String latestFileUri;
    private boolean deleteCameraPhoto;
    private CallBack callBack;

    /**
     * totalLength is the size announced by onStart and receiveLength is the number of bytes
     * written so far; together they give the percentage passed to onProgress.
     */
    private long totalLength = 0;
    private long receiveLength = 0;
    private Photo photo = null;
    private ThetaCommandResult result = ThetaCommandResult.SUCCESS;

    public GetImageAsyncTask(Context applicationContext,
                             String latestFileUri, boolean deleteCameraPhoto, CallBack callBack) {
        this.applicationContext = applicationContext;
        this.latestFileUri = latestFileUri;
        this.deleteCameraPhoto = deleteCameraPhoto;
        this.callBack = callBack;
    }


    @Override
    protected ThetaCommandResult doInBackground(Void... params) {
        ThetaCommandResult result;

        try {
            final ThetaController theta = ThetaController.getInstance(applicationContext);
            final String fileName = FileUtil.getFileNameForPath(latestFileUri);
            final String fileUri = FileUtil.getFileUriForPath(latestFileUri);
            Date capturedDate;
            // With OSC1 the date comes from the file's EXIF metadata. With OSC2 one image entry is
            // listed starting at latestFileUri and its date is used. Any other status falls back
            // to the current time.
            if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED) {
                capturedDate = theta.getMetadata(fileUri).getResults().getExif().getDateTime();

            } else if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC2_CONNECTED) {
                capturedDate = ((Entry) theta.listFiles(1, false, "image", latestFileUri, 0).getResults().getEntries()
                        .get(0)).getDateTime();
            } else {
                capturedDate = new Date();
            }
            // Formatting and parsing with CAPTURE_DATE_FORMAT drops any precision the format does
            // not hold. A ParseException here ends as FAIL_CAMERA_DISCONNECTED.
            capturedDate = ThetaController.CAPTURE_DATE_FORMAT.parse(ThetaController.CAPTURE_DATE_FORMAT.format(capturedDate));
            photo = new Photo(0, null, null, null, "JPG", totalLength, capturedDate, fileName, null, 0,
                    fileUri, theta.getInfo().getSerialNumber());

            // The object path built by the Photo is passed with 0 to generateAvailableFilePath.
            // The returned path is where the bytes go and is later stored on the Photo.
            final String imageFilePath = FileUtil.generateAvailableFilePath(photo.generateObjectFilePath(), 0);

            final DataReceivingListener dataReceivedListener = new DataReceivingListener() {
                // The file is opened when the listener object is built, before getImage is called.
                // A FileNotFoundException here therefore leaves through doInBackground's own catch
                // as FAIL_SAVE_IMAGE, and no transfer starts.
                FileOutputStream output = prepareToSavePhoto(imageFilePath);

                @Override
                public void onStart(long totalLength) {
                    GetImageAsyncTask.this.totalLength = totalLength;
                    // The announced size is compared with the free space on external storage. If
                    // it is larger, the camera transfer is cancelled and FAIL_STORE_FULL is
                    // reported.
                    File file = new File(Environment.getExternalStorageDirectory().getPath());
                    long freeSize = file.getFreeSpace();
                    if (GetImageAsyncTask.this.totalLength > freeSize) {
                        theta.cancelTransfer(fileUri);
                        callBack.onError(ThetaCommandResult.FAIL_STORE_FULL);
                    }
                }

                public void onDataReceive(byte[] data) {
                    try {
                        output.write(data);
                        receiveLength += data.length;
                        // Multiplying by 100 before dividing keeps integer precision: 512 of 2048
                        // bytes gives 51200 / 2048 = 25.
                        callBack.onProgress((int) (receiveLength * 100 / totalLength));
                    } catch (IOException e) {
                        theta.cancelTransfer(fileUri);
                        // A write failure cancels the camera transfer. A message containing the
                        // no-space text maps to FAIL_STORE_FULL, and any other failure to
                        // FAIL_SAVE_IMAGE.
                        if (e.getMessage() != null
                                && e.getMessage().indexOf("No space left on device") != -1) {
                            callBack.onError(ThetaCommandResult.FAIL_STORE_FULL);
                        } else {
                            callBack.onError(ThetaCommandResult.FAIL_SAVE_IMAGE);
                        }
                        try {
                            output.close();
                        } catch (IOException ioe) {
                            // A stream whose close failed is set to null, so the cleanup in
                            // onCancelled and onException skips closing it.
                            output = null;
                        }
                    }
                }


                public void onComplete() {
                    try {
                        // The stream is flushed and closed before the path is stored, scanned into
                        // external media and saved, so those steps see the complete file.
                        output.flush();
                        output.close();
                        photo.setImageFilePath(imageFilePath);
                        FileUtil.updateExternalMedia(applicationContext, imageFilePath);
                        DBAdapter dbAdapter = new DBAdapter(applicationContext);
                        dbAdapter.save(photo);
                        // The camera's copy is deleted only after the local file and the database
                        // row have been saved.
                        if (deleteCameraPhoto) {
                            theta.delete(fileUri);
                        }
                        reStartLittlePlanetService();
                        callBack.onComplete(imageFilePath);
                    } catch (IOException e) {
                        callBack.onError(ThetaCommandResult.FAIL_SAVE_IMAGE);
                    } catch (ThetaException | ThetaIOException e) {
                        callBack.onError(ThetaCommandResult.FAIL_CAMERA_DISCONNECTED);
                    }
                }

                public void onCancelled() {
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException ioe) {
                        output = null;
                    } finally {
                        // Whether or not the close worked, the finally block removes the partial
                        // file and then notifies the callback.
                        File file = new File(imageFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        callBack.onCancelled();
                    }
                }

                @Override
                public void onException(Exception e) {
                    // Closes the stream and removes the partial file in the same way as
                    // onCancelled, after logging the exception.
                    Log.d("GetImagePostViewTask", "onException", e);
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException ioe) {
                        output = null;
                    } finally {
                        File file = new File(imageFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }

            };

            // getImage drives the listener callbacks above. Exceptions thrown during setup or by
            // this call are mapped by the catch blocks below.
            theta.getImage(fileUri, dataReceivedListener);
            result = this.result;

        } catch (ThetaException e) {
            Log.d("GetImagePostViewTask", "failed to get image object", e);
            // Statuses 1002, 1007 and 1018 become FAIL_DEVICE_BUSY; every other camera status
            // becomes FAIL_CAMERA_DISCONNECTED.
            if ((1002 == e.getStatus()) || (1007 == e.getStatus()) || (1018 == e.getStatus())) {
                result = ThetaCommandResult.FAIL_DEVICE_BUSY;
            } else {
                result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        } catch (ThetaIOException e) {
            Log.d("GetImagePostViewTask", "failed to get image object", e);
            result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        } catch (FileNotFoundException e) {
            Log.d("GetImagePostViewTask", "failed to get image object", e);
            result = ThetaCommandResult.FAIL_SAVE_IMAGE;
        } catch (ParseException e) {
            Log.d("GetImagePostViewTask", "failed to get image object", e);
            result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }

        return result;
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        receiveLength = 0;
        // Only failures are reported here, because success is reported by the listener's
        // onComplete.
        if (result != ThetaCommandResult.SUCCESS) {
            callBack.onError(result);
        }
    }

    /**
     * Creates the parent directories when they are missing, then opens the file, truncating any
     * existing content. A FileNotFoundException propagates to the caller.
     */
    private FileOutputStream prepareToSavePhoto(String filePath) throws FileNotFoundException {
        FileOutputStream output;
        File file = new File(filePath);
        File thetaDirectory = file.getParentFile();
        if (!thetaDirectory.exists()) {
            thetaDirectory.mkdirs();
        }
        output = new FileOutputStream(filePath);
        return output;
    }

    /**
     * Stops the LittlePlanet service if it is running, then starts it.
     */
    private void reStartLittlePlanetService() {
        String className = LittlePlanet.class.getName();
        if (isServiceRunning(className)) {
            Log.i("LittlePlanet", "LittlePlanet Service Stop.");
            Intent intent = new Intent(applicationContext, LittlePlanet.class);
            applicationContext.stopService(intent);
        }
        Intent intentStart = new Intent(applicationContext, LittlePlanet.class);
        applicationContext.startService(intentStart);
    }

    /**
     * Scans every running service, using Integer.MAX_VALUE as the limit. A service matches when
     * its class name contains className as a substring, so the fully qualified name from
     * LittlePlanet.class.getName() matches its own entry.
     */
    private boolean isServiceRunning(String className) {
        boolean isRun = false;

        final String SERVICE = Context.ACTIVITY_SERVICE;
        ActivityManager manager = (ActivityManager) applicationContext.getSystemService(SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = manager.getRunningServices(Integer.MAX_VALUE);
        int serviceNum = serviceList.size();

        for (int i = 0; i < serviceNum; i++) {
            String serviceName = (serviceList.get(i)).service.getClassName();
            if (-1 < serviceName.indexOf(className)) {
                isRun = true;
                break;
            }
        }
        return isRun;
    }
}
