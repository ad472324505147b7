/*
 * Closes the camera session on a background thread and then broadcasts that the camera link went
 * down. The session is closed only when the Wi-Fi or BLE link is up. Whatever happens, the finally
 * block marks the HTTP-side connection UNCONNECTED. onPostExecute ignores the result and picks the
 * broadcast from the BLE state alone.
 */
package com.galvitro.connectiontask;

import android.content.Context;
import android.os.AsyncTask;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.receiver.ThetaEventReceiver;

public class CloseSessionAsyncTask extends AsyncTask<Void, Void, ThetaCommandResult> {
    private static final String TAG = "CloseSessionAsyncTask";

    private Context applicationContext;

    public CloseSessionAsyncTask(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    protected ThetaCommandResult doInBackground(Void... params) {
        try {
            ThetaController theta = ThetaController.getInstance(applicationContext);
            if(theta != null) {
                // Either link counts as connected, so closeSession is also tried when only BLE is
                // up.
                if (ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED ||
                    BleConnector.getBleConnectStatus() != BleConnectStatus.UNCONNECTED) {
                    theta.closeSession();
                    return ThetaCommandResult.SUCCESS;
                } else {
                    return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            } else {
                return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
        } catch (ThetaException e) {
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        } catch (ThetaIOException e) {
            return ThetaCommandResult.FAIL_CAMERA_DISCONNECTED;
        } finally {
            // Runs on every path, failures included, so later tasks see Wi-Fi as unconnected even
            // when closeSession threw.
            ThetaController.setConnectStatus(ConnectOscApiStatus.UNCONNECTED);
        }
    }

    @Override
    protected void onPostExecute(ThetaCommandResult result) {
        // With BLE also gone, a full disconnect is broadcast; with BLE still up, only the Wi-Fi
        // side is reported as lost.
        if(BleConnector.getBleConnectStatus() == BleConnectStatus.UNCONNECTED){
            ThetaEventReceiver.sendDisConnectBroadcast(applicationContext);
        } else {
            ThetaEventReceiver.sendWifiDisConnectBroadcast(applicationContext);
        }
    }
}
