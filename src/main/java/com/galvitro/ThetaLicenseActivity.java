/*
 * Shows the open source license page served over HTTP by the device at the camera_host resource
 * address. It answers that host's HTTP authentication challenge with a stored password and the
 * name from ThetaController.getSeviceName. The WebView is hidden while a page loads and shown when
 * it finishes. An event receiver closes the screen with a toast when Wi-Fi or the connection
 * drops. startView launches the screen now or defers the launch.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.receiver.ThetaEventReceiver;

/**
 * This activity displays the open source licenses provided by the camera.
 */
public class ThetaLicenseActivity extends SettingTabBaseActivity {

    /**
     * Static and reset on each onCreate from camera_host. It is read later by the authentication
     * callback when a challenge arrives.
     */
    private static String ipAddress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_theta_license);
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final WebView licenseWebView = (WebView) findViewById(R.id.license_webView);

        ipAddress = getString(R.string.camera_host);
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                licenseWebView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                licenseWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                String cameraHost = Uri.parse("http://" + ipAddress).getHost();
                if (host == null || cameraHost == null || !host.equalsIgnoreCase(cameraHost)) {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    return;
                }
                // Read from the app's private preferences. If the key is absent, an empty password
                // is sent to proceed.
                SharedPreferences pref = getSharedPreferences(
                        "RICOH_THETA", Activity.MODE_PRIVATE);
                String digestAuthPass = pref.getString(
                        "SHARED_PREFERENCE_KEY_DIGEST_AUTHENTICATION_PASS", "");
                String userName = ThetaController.getSeviceName();
                handler.proceed(userName, digestAuthPass);
            }
        };
        licenseWebView.setWebViewClient(webViewClient);
        licenseWebView.getSettings().setJavaScriptEnabled(true);
        licenseWebView.loadUrl("http://" + ipAddress + "/legal-information/open-source-licenses");

        // Only Wi-Fi loss and general disconnect react, each showing failedToConnectToast and
        // finishing. Connect and BLE events are ignored.
        eventReceiver = ThetaEventReceiver.getInstance(
                getApplicationContext(),
                new ThetaEventReceiver.ThetaEventCallback() {
                    @Override
                    public void onWifiConnect() {
                    }

                    @Override
                    public void onWifiDisconnect() {
                        failedToConnectToast.show();
                        finish();
                    }
                    @Override
                    public void onBleConnect() {
                    }

                    @Override
                    public void onBleDisconnect() {
                    }

                    @Override
                    public void onDisconnect() {
                        failedToConnectToast.show();
                        finish();
                    }
                });

    }

    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startLicenseView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startLicenseView(activity);
                }
            };
        }
    }

    /**
     * No extra is added, so a reused instance brought forward by these flags keeps its loaded
     * page.
     */
    private static void startLicenseView(Activity activity) {
        Intent intent = new Intent(activity, ThetaLicenseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //同一スタック内でこのActivityより上にあるActivityを取り除く。
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

}
