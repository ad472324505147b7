/*
 * Settings screen with one switch bound to the post-view flag in the app's private preferences,
 * which defaults to on. The switch is loaded when the view is created, and again whenever the
 * fragment is shown after being hidden. Each load sends an analytics event with the current state,
 * and toggling the switch writes the new value synchronously.
 */
package com.galvitro.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.galvitro.R;
import com.galvitro.util.GoogleAnalyticsTracking;

/**
 * Post view setting screen
 */
public class PostViewSettingFragment extends Fragment {

    private SharedPreferences sharedPreferences;
    private Switch postviewSwitch;

    /**
     * Get PostSettng Instance
     *
     * @return PostSettng Instance
     */
    public static PostViewSettingFragment getInstance() {
        return new PostViewSettingFragment();
    }

    public PostViewSettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get SharedPreferences
        View mainView = inflater.inflate(R.layout.fragment_post_view_setting, container, false);
        // Must be set before updatePostSwitchStatus reads it below.
        sharedPreferences = getActivity().getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);
        postviewSwitch = (Switch) mainView.findViewById(R.id.setting_row_postview_switch);
        // Runs before the listener is attached, so loading the stored value does not write it
        // back.
        updatePostSwitchStatus();
        postviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("SHARED_PREFERENCE_KEY_POSTVIEW", isChecked);
                // commit writes synchronously, so a later read on another screen sees the new
                // value.
                edit.commit();
            }
        });
        return mainView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Re-reads the flag, because SelfTimerSettingFragment writes the same key while this
        // screen is hidden.
        if (!hidden) {
            updatePostSwitchStatus();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * update Post Switch Status
     */
    public void updatePostSwitchStatus() {
        boolean postviewIsEnabled = sharedPreferences.getBoolean("SHARED_PREFERENCE_KEY_POSTVIEW", true);
        postviewSwitch.setChecked(postviewIsEnabled);
        if (postviewIsEnabled) {
            GoogleAnalyticsTracking.track(getActivity().getApplicationContext(), "uiAction", "change_shoot_setting", "post_view_on");
        } else {
            GoogleAnalyticsTracking.track(getActivity().getApplicationContext(), "uiAction", "change_shoot_setting", "post_view_off");
        }
    }
}
