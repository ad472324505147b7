/*
 * Supplies setting-screen activities with two shared UI helpers. On every resume the bottom
 * navigation bar is redrawn so the settings tab shows its current icon and active text color, and
 * the other three tabs show their normal ones. makeSettingRow fills a row layout (label, status
 * text, optional icon, checkbox) and picks text colors from whether a click listener and a status
 * text are given. The DISABLED status overrides the colors chosen earlier in the same call.
 */
package com.galvitro;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class SettingTabBaseActivity extends ThetaBaseActivity {

    /**
     * Selects the trailing checkbox state of a row built by makeSettingRow; DISABLED also hides
     * the checkbox, disables the row and greys both texts.
     */
    protected enum SettingRowStatus {
        CHECKBOX_INVISIBLE,
        CHECKBOX_VISIBLE_CHECKED,
        CHECKBOX_VISIBLE_UNCHECKED,
        DISABLED
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after the base resume, so the tab bar is redrawn each time this screen returns to
        // the front, not only on creation.
        resetTabIcon();
    }

    @Override
    protected void resetTabIcon() {
        // Each tab's icon and label are updated only when both views exist in the current layout,
        // so a layout lacking a tab skips it instead of failing.
        ImageView imageDeviceImageView = (ImageView) findViewById(R.id.imageView_nav_device_image);
        TextView imageDeviceTextView = (TextView) findViewById(R.id.textView_nav_device_image);
        if (imageDeviceImageView != null && imageDeviceTextView != null) {
            imageDeviceImageView.setImageResource(R.drawable.tab_device_image_normal);
            imageDeviceTextView.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }

        ImageView imageCameraImageView = (ImageView) findViewById(R.id.imageView_nav_camera_image);
        TextView imageCameraTextView = (TextView) findViewById(R.id.textView_nav_camera_image);
        if (imageCameraImageView != null && imageCameraTextView != null) {
            imageCameraImageView.setImageResource(R.drawable.tab_camera_image_normal);
            imageCameraTextView.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }

        ImageView theta360ImageView = (ImageView) findViewById(R.id.imageView_nav_theta360);
        TextView theta360TextView = (TextView) findViewById(R.id.textView_nav_theta360);
        if (theta360ImageView != null && theta360TextView != null) {
            theta360ImageView.setImageResource(R.drawable.tab_theta360_normal);
            theta360TextView.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }

        ImageView settingImageView = (ImageView) findViewById(R.id.imageView_nav_setting);
        TextView settingTextView = (TextView) findViewById(R.id.textView_nav_setting);
        if (settingImageView != null && settingTextView != null) {
            settingImageView.setImageResource(R.drawable.tab_setting_current);
            settingTextView.setTextColor(getResources().getColor(R.color.nav_bar_text_color_active));
        }

    }

    /**
     * id names a row layout in the current content view holding setting_list_text,
     * setting_list_status and setting_list_switch, plus setting_list_icon when imageId is given.
     * status must not be null, since a switch on a null enum throws NullPointerException.
     */
    protected void makeSettingRow(int id, String primaryText, String secondaryText,
                               View.OnClickListener onClickListener,
                               Integer imageId, SettingRowStatus status) {
        LinearLayout linearLayout = (LinearLayout) findViewById(id);
        TextView textView = (TextView) linearLayout.findViewById(R.id.setting_list_text);
        textView.setText(primaryText);
        TextView statusTextView = (TextView) linearLayout.findViewById(R.id.setting_list_status);
        // A null secondaryText clears the status view, so a row filled again never keeps an old
        // status.
        if (secondaryText != null) {
            statusTextView.setText(secondaryText);
        } else {
            statusTextView.setText("");
        }
        if (onClickListener != null) {
            linearLayout.setOnClickListener(onClickListener);
            // With a listener, the clickable color goes to the status text if there is one,
            // otherwise to the label. For example, a listener plus "On" gives a normal label and a
            // clickable "On", while a listener plus null gives a clickable label.
            if (secondaryText != null) {
                statusTextView.setTextColor(getResources().getColor(R.color.clickable_text_color));
                textView.setTextColor(getResources().getColor(R.color.text_color_enabled));
            } else {
                textView.setTextColor(getResources().getColor(R.color.clickable_text_color));
                statusTextView.setTextColor(getResources().getColor(R.color.text_color_status_enabled));
            }
        } else {
            textView.setTextColor(getResources().getColor(R.color.text_color_enabled));
            statusTextView.setTextColor(getResources().getColor(R.color.text_color_status_enabled));
        }
        // A null imageId leaves the icon view as it already is; it is not hidden here.
        if (imageId != null) {
            ImageView imageView = (ImageView) linearLayout.findViewById(R.id.setting_list_icon);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(imageId);
        }
        CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.setting_list_switch);
        // Re-enabled on every call, so only the DISABLED case below ends with a disabled row, even
        // if an earlier call disabled it.
        linearLayout.setEnabled(true);

        switch (status) {
            case CHECKBOX_INVISIBLE:
                checkBox.setVisibility(View.GONE);
                break;
            case CHECKBOX_VISIBLE_CHECKED:
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(true);
                break;
            case CHECKBOX_VISIBLE_UNCHECKED:
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(false);
                break;
            // Runs after the color choice above and replaces both colors with the disabled color.
            case DISABLED:
                checkBox.setVisibility(View.GONE);
                linearLayout.setEnabled(false);
                textView.setTextColor(getResources().getColor(R.color.text_color_disabled));
                statusTextView.setTextColor(getResources().getColor(R.color.text_color_disabled));
                break;
        }
    }

}
