/*
 * Fetches firmware update information as JSON, parses it into a FirmwareInfoList, and adds the
 * file sizes of the full and patch firmware for the latest entry, all while a progress dialog is
 * shown. The constructor shows the dialog, and onPostExecute dismisses it after the listener has
 * run, so the task must be built where the given FragmentManager can show fragments.
 * doInBackground stores the parsed list in a field that onPostExecute reads. The RESULT value
 * decides which listener method runs.
 */
package com.galvitro.connectiontask;

import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvitro.api.ThetaApiConnector;
import com.galvitro.api.ThetaApiException;
import com.galvitro.api.entity.FirmwareInfoList;
import com.galvitro.util.WifiController;
import com.galvitro.view.SimpleProgressDialogFragment;

import java.net.UnknownHostException;

public class GetFirmwareJsonAsyncTask extends AsyncTask<Void, Void, GetFirmwareJsonAsyncTask.RESULT> {

    public enum RESULT {
        SUCCESS,
        FAILURE,
        UNKNOWN_HOST
    }

    public interface FirmwareInfoListener {
        void onComplete(FirmwareInfoList infoList);
        void onCancel();
        void onError();
    }


    /**
     * Maps camelCase Java fields to lower-case underscore JSON keys; for example, a field named
     * patchFilePath is read from the key patch_file_path.
     */
    private final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();
    private SimpleProgressDialogFragment progress;
    private Context context;
    private FirmwareInfoListener firmwareInfoListener;
    private FirmwareInfoList infoList;

    public GetFirmwareJsonAsyncTask(Context context, FragmentManager fragmentManager, FirmwareInfoListener listener) {
        this.context = context;
        this.firmwareInfoListener = listener;
        progress = new SimpleProgressDialogFragment();
        progress.showAllowingStateLoss(fragmentManager);
    }

    @Override
    protected GetFirmwareJsonAsyncTask.RESULT doInBackground(Void... voids) {
        RESULT result = RESULT.FAILURE;
        // Without an internet connection nothing is requested and the result stays FAILURE.
        if (WifiController.isConnectedToInternet(context)) {
            try {
                String json = ThetaApiConnector.getFirmwareUpdateJson(context);
                infoList = GSON.fromJson(json, FirmwareInfoList.class);

                // Each size is a separate request for a path taken from the latest firmware entry.
                // A ThetaApiException from either request makes the whole result FAILURE, even
                // though the JSON has already been parsed.
                infoList.setFullFirmFileSize(ThetaApiConnector.getFirmwareSize(context, infoList.getLatestFirmInfo().getFilePath()));
                infoList.setDiffFirmFileSize(ThetaApiConnector.getFirmwareSize(context, infoList.getLatestFirmInfo().getPatchFilePath()));
                result = RESULT.SUCCESS;
            } catch (UnknownHostException e){
                result = RESULT.UNKNOWN_HOST;
            } catch (ThetaApiException e) {
                result = RESULT.FAILURE;
            }
        } else {
            result = RESULT.FAILURE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(RESULT result) {
        Log.d("THETA_LOG", "GetFirmwareJsonAsyncTask:" + result);
        if (RESULT.SUCCESS == result) {
            firmwareInfoListener.onComplete(this.infoList);
        } else if (RESULT.UNKNOWN_HOST == result) {
            firmwareInfoListener.onCancel();
        } else {
            firmwareInfoListener.onError();
        }
        // The dialog is dismissed only after the listener method has returned.
        progress.dismissAllowingStateLoss();
    }

}
