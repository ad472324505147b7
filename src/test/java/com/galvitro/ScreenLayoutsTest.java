package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.galvitro.view.settingrow.SettingRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The title screen's and the camera settings screen's layouts inflate in the app's theme and
 * hold the views that TitleActivity and ThetaSettingActivity look up, of the classes they cast
 * them to; the settings rows show what their layout attributes say.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {

    @Test
    public void titleAndCameraSettingsScreensInflate() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);

        // The title screen shows the app's name; TitleActivity looks up no view of its own.
        ViewGroup title = (ViewGroup) inflater.inflate(R.layout.activity_title, null);
        assertEquals(context.getString(R.string.app_name), ((TextView) title.getChildAt(0)).getText().toString());

        View settings = inflater.inflate(R.layout.activity_theta_setting, null);
        assertTrue(settings.findViewById(R.id.toolbar) instanceof Toolbar);
        int[] rows = {R.id.row_sleep_delay, R.id.row_shutter_vol, R.id.row_transfer_mode,
                R.id.row_write_location, R.id.row_plugin, R.id.row_my_setting, R.id.row_camera_info,
                R.id.row_camera_license};
        for (int id : rows) {
            assertTrue(settings.findViewById(id) instanceof SettingRow);
        }

        // A clickable row: its title from the layout, in the clickable colour, no control, a
        // border below only.
        SettingRow sleep = settings.findViewById(R.id.row_sleep_delay);
        TextView sleepTitle = sleep.findViewById(R.id.setting_list_text);
        assertEquals(context.getString(R.string.title_sleep), sleepTitle.getText().toString());
        assertEquals(context.getResources().getColor(R.color.clickable_text_color), sleepTitle.getCurrentTextColor());
        assertEquals(View.GONE, sleep.findViewById(R.id.setting_list_switch).getVisibility());
        assertEquals(View.GONE, sleep.findViewById(R.id.border_up).getVisibility());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.border_bottom).getVisibility());

        // The location row is a switch row: its Switch shows and takes setChecked.
        SettingRow location = settings.findViewById(R.id.row_write_location);
        Switch toggle = location.findViewById(R.id.setting_list_switch);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertTrue(location.findViewById(R.id.setting_list_checkbox) instanceof CheckBox);
        location.setChecked(true);
        assertTrue(toggle.isChecked());
    }
}
