/*
 * Client-mode settings menu with two rows: one opens the access point list screen and the other
 * opens the digest authentication screen. Each row launches its screen through that screen's
 * startView, which defers the start while the app is in the background. Like the access point
 * screen, it closes itself when Wi-Fi or the whole connection drops.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.view.settingrow.SettingRow;

public class CLModeSettingActivity extends SettingTabBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_cl_mode_setting);

        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Each row opens its screen through startView, so taps made while the app is in the
        // background only queue the launch.
        SettingRow clApSettingRow = (SettingRow) findViewById(R.id.setting_row_cl_ap_setting);
        clApSettingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CLModeAPSettingActivity.startView(CLModeSettingActivity.this);
            }
        });

        SettingRow clDigestSettingRow = (SettingRow) findViewById(R.id.setting_row_cl_digest_setting);
        clDigestSettingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DigestAuthenticationSettingActivity.startView(CLModeSettingActivity.this);
            }
        });
        // Wi-Fi loss or a full disconnect shows the failure toast and finishes; Wi-Fi connect and
        // BLE events are ignored.
        eventReceiver = ThetaEventReceiver.getInstance(getApplicationContext(),
            new ThetaEventReceiver.ThetaEventCallback() {
                @Override
                public void onWifiConnect() {
                    // nop
                }
                @Override
                public void onWifiDisconnect() {
                    failedToConnectToast.show();
                    finish();
                }
                @Override
                public void onBleConnect() {
                    // nop
                }
                @Override
                public void onBleDisconnect() {
                    // nop
                }
                @Override
                public void onDisconnect() {
                    failedToConnectToast.show();
                    finish();
                }
        });
    }

    /**
     * Launches now when the app is in the foreground; otherwise it stores a listener in the shared
     * onActivityStartListener field to launch later, replacing any launch still pending.
     */
    public static void startView(final Activity activity){
        if(isApplicationForeground(activity)) {
            startViewCLModeSettingSelect(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewCLModeSettingSelect(activity);
                }
            };
        }
    }

    private static void startViewCLModeSettingSelect(Activity activity){

        final Intent intent = new Intent(activity, CLModeSettingActivity.class);
        // These flags bring an existing instance in the task forward and clear the screens above
        // it, rather than adding a duplicate.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivity(intent);
    }

}
