/*
 * Downloads a firmware file from a URL on a background thread and reports the outcome to a
 * FirmUpListener. onPreExecute sets progress to zero. doInBackground passes the URL, a destination
 * name, the FirmProgressListener and the FirmWareCancel object to ThetaApiConnector.request.
 * onPostExecute then calls exactly one of onCancel, onComplete or onError, and it reads the cancel
 * flag only after the transfer has ended.
 */
package com.galvitro.connectiontask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galvitro.api.ThetaApiConnector;
import com.galvitro.api.util.FirmUpManager;
import com.galvitro.lib.eventlistener.FirmProgressListener;
import com.galvitro.lib.http.reference.FirmWareCancel;
import com.galvitro.util.FileUtil;

import java.io.IOException;

public class GetFirmwareDownLoadAsyncTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "GetFirmwareDownLoadAsyncTask";
    private Context applicationContext;
    private FirmProgressListener listener;
    private String url;
    private FirmUpListener downloadFirmListener;
    private FirmWareCancel firmWareCancel;

    public interface FirmUpListener {
        void onComplete(String filePath);
        void onError();
        void onCancel();
    }


    public GetFirmwareDownLoadAsyncTask(Context context, String url, FirmUpListener downloadFirmListener,
                                        FirmProgressListener listener, FirmWareCancel firmWareCancel
    ) {
        this.applicationContext = context;
        this.url = url;
        this.downloadFirmListener = downloadFirmListener;
        this.listener = listener;
        this.firmWareCancel = firmWareCancel;
    }

    @Override
    protected void onPreExecute() {
        listener.onProgress(0);
    }


    @SuppressLint("LongLogTag")
    @Override
    protected String doInBackground(Void... voids) {
        // The destination comes from FileUtil.getFileNameForPath(url). An IOException from either
        // call resets it to null, which onPostExecute treats as failure.
        String filePath = null;
        try {
            filePath = FileUtil.getFileNameForPath(url);
            ThetaApiConnector.request(applicationContext, url, filePath, listener ,firmWareCancel);
        } catch (IOException e) {
            Log.d(TAG, "GetFirmwareDownLoadAsyncTask", e);
            filePath = null;
        }
        return filePath;
    }

    @Override
    protected void onPostExecute(String filePath) {
        // The cancel flag is checked first, so a cancelled download reports onCancel even when a
        // path was returned.
        if(firmWareCancel.isCancelFlg()) {
            downloadFirmListener.onCancel();
        } else if (filePath != null) {
            downloadFirmListener.onComplete(filePath);
        } else {
            // FirmUpManager.deleteAllFirmFile runs only on this failure path, before onError; the
            // cancel and success paths skip it.
            FirmUpManager.deleteAllFirmFile(applicationContext);
            downloadFirmListener.onError();
        }
    }

}
