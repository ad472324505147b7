/*
 * On every resume, repaints the bottom navigation bar so the 360 tab shows its current-state icon
 * with the active text colour. The device-image, camera-image and setting tabs get their normal
 * icons with the unfocused colour. Subclasses inherit this, so each screen showing the tab as
 * current gets the same bar.
 */
package com.galvitro;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The base class for activities that show the THETA 360 tab as the current tab.
 */
public class Theta360TabBaseActivity extends ThetaBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        resetTabIcon();
    }

    /**
     * Each tab's icon and label are looked up by id and updated only when both are found. A layout
     * missing either view for a tab leaves that tab untouched instead of failing.
     */
    @Override
    protected void resetTabIcon() {
        ImageView navDeviceImageView = (ImageView) findViewById(R.id.imageView_nav_device_image);
        TextView navDeviceImageText = (TextView) findViewById(R.id.textView_nav_device_image);
        if (navDeviceImageView != null && navDeviceImageText != null) {
            navDeviceImageView.setImageResource(R.drawable.tab_device_image_normal);
            navDeviceImageText.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }

        ImageView navCameraImageView = (ImageView) findViewById(R.id.imageView_nav_camera_image);
        TextView navCameraImageText = (TextView) findViewById(R.id.textView_nav_camera_image);
        if (navCameraImageView != null && navCameraImageText != null) {
            navCameraImageView.setImageResource(R.drawable.tab_camera_image_normal);
            navCameraImageText.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }

        ImageView navTheta360View = (ImageView) findViewById(R.id.imageView_nav_theta360);
        TextView navTheta360Text = (TextView) findViewById(R.id.textView_nav_theta360);
        if (navTheta360View != null && navTheta360Text != null) {
            navTheta360View.setImageResource(R.drawable.tab_theta360_current);
            navTheta360Text.setTextColor(getResources().getColor(R.color.nav_bar_text_color_active));
        }

        ImageView navSettingView = (ImageView) findViewById(R.id.imageView_nav_setting);
        TextView navSettingText = (TextView) findViewById(R.id.textView_nav_setting);
        if (navSettingView != null && navSettingText != null) {
            navSettingView.setImageResource(R.drawable.tab_setting_normal);
            navSettingText.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }
    }
}
