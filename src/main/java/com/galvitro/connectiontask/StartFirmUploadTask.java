/*
 * Uploads a firmware file from the app's private files directory to the camera, reporting progress
 * through a FirmProgressListener and the final outcome through UploadFirmListener. onPreExecute
 * reports progress 0 before the upload begins. doInBackground passes the shared FirmWareCancel
 * object into writeFile. onPostExecute reads that object's cancel flag before looking at the
 * result, so cancellation decides which callback runs.
 */
package com.galvitro.connectiontask;

import android.content.Context;
import android.os.AsyncTask;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.eventlistener.FirmProgressListener;
import com.galvitro.lib.http.reference.FirmWareCancel;

/**
 * Uploads a firmware file to the camera. Its results use ThetaCommandResult
 * rather than the ThetaCommandResult used by the other tasks in this package.
 */
public class StartFirmUploadTask extends AsyncTask<Void, Void, ThetaCommandResult> {

    private Context context;
    private UploadFirmListener uploadFirmListener;
    private FirmProgressListener listener;
    private String fileName;
    private FirmWareCancel firmWareCancel;

    public interface UploadFirmListener {
        void onComplete();
        void onError(ThetaCommandResult error);
        void onCancel();
    }

    public StartFirmUploadTask(Context context,
                               String fileName,
                               UploadFirmListener uploadFirmListener,
                               FirmProgressListener listner,
                               FirmWareCancel firmWareCancel) {
        this.context = context;
        this.uploadFirmListener = uploadFirmListener;
        this.listener = listner;
        this.fileName = fileName;
        this.firmWareCancel=firmWareCancel;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so the listener sees 0 before any
        // progress from the write.
        listener.onProgress(0);
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... voids) {
        ThetaCommandResult result;
        try {
            ThetaController theta = ThetaController.getInstance(context);
            // The write is tried without first checking the connection status. fileName is
            // resolved inside context.getFilesDir(), and a ThetaIOException from getInstance or
            // writeFile becomes FAIL_CAMERA_DISCONNECTED.
            theta.writeFile(context.getFilesDir(), fileName, listener,firmWareCancel);

            result = ThetaCommandResult.SUCCESS;
        } catch (ThetaException e) {
            // Status 1007 or 1002 gives FAIL_DEVICE_BUSY. Any other status gives
            // FAIL_ILLEGAL_STATE rather than a disconnection.
            if (e.getStatus() == 1007
                    || e.getStatus() == 1002) {
                result = ThetaCommandResult.FAIL_DEVICE_BUSY;
            } else {
                result = ThetaCommandResult.FAIL_ILLEGAL_STATE;
            }
        } catch (ThetaIOException e) {
            result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }

        return result;
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        // The cancel flag takes priority. Once it is set, only onCancel runs, even if the write
        // returned SUCCESS or failed, and onComplete and onError are skipped.
        if (firmWareCancel.isCancelFlg()) {
            uploadFirmListener.onCancel();
        } else if (result == ThetaCommandResult.SUCCESS) {
            uploadFirmListener.onComplete();
        } else {
            uploadFirmListener.onError(result);
        }
    }
}
