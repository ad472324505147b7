/*
 * Creates or refreshes the shared ThetaController on a background thread and turns the outcome
 * into one of three callbacks. Camera exceptions are mapped to ThetaCommandResult values by status
 * code. An authentication failure also stores the exception's String argument in private shared
 * preferences, and it is reported through onAuthenticationError rather than onError.
 */
package com.galvitro.connectiontask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;

public class GetInstanceAsyncTask extends AsyncTask<Void, Void, ThetaCommandResult> {

    private static final String TAG = "GetInstanceAsyncTask";
    private Context applicationContext;

    private CallBackTask callbacktask;

    public interface CallBackTask {
        public void onComplete();

        public void onAuthenticationError();

        public void onError(ThetaCommandResult result);
    }

    public GetInstanceAsyncTask(Context applicationContext, CallBackTask cbj) {
        this.applicationContext = applicationContext;
        callbacktask = cbj;
    }

    protected ThetaCommandResult doInBackground(Void... params) {
        ThetaCommandResult result = ThetaCommandResult.SUCCESS;
        try {
            // The returned controller is not kept; only whether the call throws matters here.
            ThetaController.getInstance(applicationContext, true);

        } catch (ThetaException e) {
            Log.d(TAG, "ThetaException:", e);

            // Status 1004 maps to FAIL_MISSING_PARAMETER. Any status not handled below becomes
            // FAIL_INVALID_PARAMETER.
            if (e.getStatus() == 1004) {
                result = ThetaCommandResult.FAIL_MISSING_PARAMETER;

            } else if (e.getStatus() == 1012) { // セッションID不正
                result = ThetaCommandResult.FAIL_INVALID_SESSION_ID;

            } else if (e.getStatus() == 1020) { // HTTP 認証エラー
                // The argument is saved only when it is a non-null String. Otherwise nothing is
                // written, but the result is still FAIL_AUTHENTICATION_ERROR.
                final Object arg = e.getArg();
                if (arg != null && arg instanceof String) {
                    final String headerWwwAuthenticate = (String) arg;
                    final SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("SHARED_PREFERENCE_KEY_HTTP_HEADER_WWW_AUTHENTICATE", headerWwwAuthenticate);
                    // commit writes synchronously, which runs off the main thread here, so the
                    // value is stored before onPostExecute reports the error.
                    editor.commit();
                }
                result = ThetaCommandResult.FAIL_AUTHENTICATION_ERROR;

            } else {
                result = ThetaCommandResult.FAIL_INVALID_PARAMETER;
            }

        } catch (ThetaIOException e) {
            Log.d(TAG, "ThetaIOException:", e);
            // Any I/O failure while connecting is reported as the camera being disconnected.
            result = ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        }
        return result;
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        if (ThetaCommandResult.SUCCESS.equals(result)) {
            callbacktask.onComplete();
        } else if (ThetaCommandResult.FAIL_AUTHENTICATION_ERROR.equals(result)) {
            callbacktask.onAuthenticationError();
        } else {
            callbacktask.onError(result);
        }

    }
}
