package com.galvitro.util;

/**
 * Results of a switch between the camera's Wi-Fi and a network with internet access. The switch
 * itself is made by the user in the Wi-Fi settings that ConnectWifiDialog opens
 * (ThetaBaseActivity.switchNetworkToCamera, switchNetworkToGeneralNetworkIfConnectedOsc,
 * WifiController.switchNetworkToInternet); the listener hears how it ended.
 */
public class NetworkSwitcher {

    private NetworkSwitcher() {
    }

    /**
     * Told how a network switch ended.
     */
    public interface Listener {
        /**
         * The phone is on the network that was asked for.
         */
        void onSuccess();

        /**
         * The user came back from the settings without reaching that network.
         */
        void onFailure();

        /**
         * The user declined to switch.
         */
        void onCancel();
    }

    /**
     * A Listener for callers that act only on success; failure and cancel do nothing unless
     * overridden.
     */
    public abstract static class SimpleListener implements Listener {
        @Override
        public void onFailure() {
        }

        @Override
        public void onCancel() {
        }
    }
}
