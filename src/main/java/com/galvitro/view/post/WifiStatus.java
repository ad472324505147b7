/*
 * Settings-style row labeled as the Wi-Fi status, whose value is the current network name. Each
 * invalidate call refreshes it through update. update asks WifiController for the SSID and falls
 * back to the disconnected text when that call throws UnsupportedOperationException or returns
 * null.
 */
package com.galvitro.view.post;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.util.WifiController;

public class WifiStatus extends LinearLayout {

    public WifiStatus(Context context) {
        this(context, null);
    }

    public WifiStatus(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflates the shared settings row layout into this view; the label and status TextViews
        // come from it.
        View layout = layoutInflater.inflate(R.layout.listlayout_settings, this);
        TextView text = (TextView) layout.findViewById(R.id.setting_list_text);
        text.setText(R.string.text_wifi_status);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        update();
    }


    private void update() {
        String ssid;
        try {
            WifiManager wifiManager =
                    (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            ssid = WifiController.getSSID(wifiManager);

        } catch (UnsupportedOperationException e) {
            ssid = getContext().getString(R.string.text_wifi_status_disconnected);
        }
        if (ssid == null) {
            ssid = getContext().getString(R.string.text_wifi_status_disconnected);
        }
        TextView text = (TextView) findViewById(R.id.setting_list_status);
        text.setText(ssid);
    }
}
