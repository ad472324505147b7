/*
 * Reads the camera's model name, firmware version and serial number on a background thread while a
 * progress dialog is shown, and returns them as a CameraFirmInfo. Any camera or I/O error makes
 * doInBackground return null, which onPostExecute turns into onError. The dialog is dismissed
 * after the callback in both cases.
 */
package com.galvitro.connectiontask;

import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;

import com.galvitro.api.entity.CameraFirmInfo;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.view.SimpleProgressDialogFragment;

public class GetCameraInfoAsyncTask extends AsyncTask<Void, Void, CameraFirmInfo> {
    private static final String TAG = "GetModelAsyncTask";

    private Context applicationContext;
    private ThetaController theta = null;
    private CallBackTask callbacktask;
    private CameraFirmInfo cameraFirmInfo = null;
    private SimpleProgressDialogFragment progress;

    /**
     * Shows the progress dialog when the task is built rather than in onPreExecute, so build it
     * where fragment transactions are allowed.
     */
    public GetCameraInfoAsyncTask(Context applicationContext, FragmentManager fragmentManager, CallBackTask callbacktask) {
        this.applicationContext = applicationContext;
        this.callbacktask = callbacktask;
        this.progress = new SimpleProgressDialogFragment();
        progress.showAllowingStateLoss(fragmentManager);
    }

    @Override
    protected CameraFirmInfo doInBackground(Void... params) {
        try {
            theta = ThetaController.getInstance(applicationContext);
            // getInfo is called once for each of the three fields that are filled in.
            cameraFirmInfo = new CameraFirmInfo();
            cameraFirmInfo.setModelName(theta.getInfo().getModel());
            cameraFirmInfo.setFirmwareVersion(theta.getInfo().getFirmwareVersion());
            cameraFirmInfo.setSerialNumber(theta.getInfo().getSerialNumber());
            return cameraFirmInfo;
        } catch (ThetaException e) {
            return null;
        } catch (ThetaIOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(CameraFirmInfo result) {
        // A null result only comes from a caught error; a successful run always yields a non-null
        // object.
        if(result != null) {
            callbacktask.onComplete(result);
        } else {
            callbacktask.onError();
        }
        progress.dismissAllowingStateLoss();
    }

    public interface CallBackTask {
        void onComplete(CameraFirmInfo cameraFirmInfo);
        void onError();
    }
}
