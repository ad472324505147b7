/*
 * Base for screens in the camera image tab. On every resume it redraws the bottom navigation bar,
 * marking the camera image tab current and the device image, theta360 and setting tabs unfocused.
 */
package com.galvitro;

import android.widget.ImageView;
import android.widget.TextView;

public abstract class CameraAlbumTabBaseActivity extends ThumbListBaseActivity {
    @Override
    protected void onResume() {
        super.onResume();
        resetTabIcon();
    }

    /**
     * Each icon and label pair is updated only when both views exist in the current layout, so a
     * layout without a tab, or without the bar, is skipped without error.
     */
    @Override
    protected void resetTabIcon() {
        ImageView imageViewNavDeviceImage = (ImageView) findViewById(R.id.imageView_nav_device_image);
        TextView textViewNavDeviceImage = (TextView) findViewById(R.id.textView_nav_device_image);
        if (imageViewNavDeviceImage != null && textViewNavDeviceImage != null) {
            imageViewNavDeviceImage.setImageResource(R.drawable.tab_device_image_normal);
            textViewNavDeviceImage.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }
        ImageView imageViewNavCameraImage = (ImageView) findViewById(R.id.imageView_nav_camera_image);
        TextView textViewNavCameraImage = (TextView) findViewById(R.id.textView_nav_camera_image);
        if (imageViewNavCameraImage != null && textViewNavCameraImage != null) {
            // The camera image tab is the only one given the current icon and the active text
            // colour.
            imageViewNavCameraImage.setImageResource(R.drawable.tab_camera_image_current);
            textViewNavCameraImage.setTextColor(getResources().getColor(R.color.nav_bar_text_color_active));
        }
        ImageView imageViewNavTheta360 = (ImageView) findViewById(R.id.imageView_nav_theta360);
        TextView textViewNavTheta360 = (TextView) findViewById(R.id.textView_nav_theta360);
        if (imageViewNavTheta360 != null && textViewNavTheta360 != null) {
            imageViewNavTheta360.setImageResource(R.drawable.tab_theta360_normal);
            textViewNavTheta360.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }
        ImageView imageViewNavSetting = (ImageView) findViewById(R.id.imageView_nav_setting);
        TextView textViewNavSetting = (TextView) findViewById(R.id.textView_nav_setting);
        if (imageViewNavSetting != null && textViewNavSetting != null) {
            imageViewNavSetting.setImageResource(R.drawable.tab_setting_normal);
            textViewNavSetting.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }
    }
}
