/*
 * Builds a plugin settings screen from the list given to newInstance. The name of the first plugin
 * whose isBoot is true becomes the status of the first row. A tap on any of the three selection
 * rows calls onClickSelectedPluginButton. A tap on any of the three start rows calls
 * onClickOpenPluginSetting and records an analytics event carrying that same name.
 */
package com.galvitro.view.plugin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvitro.R;
import com.galvitro.lib.http.entity.Plugins;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.view.settingrow.SettingRow;

import java.util.ArrayList;

public class PluginSettingFragment extends PluginSettingBaseFragment {

    private static final String PLUGIN_LABLE_1 = "01";
    private static final String PLUGIN_LABLE_2 = "02";
    private static final String PLUGIN_LABLE_3 = "03";
    private static final String EXTENDED_APPLICATIONS = "EXTENDED_APPLICATIONS";

    protected SettingRow selectedPluginRow1;
    protected SettingRow selectedPluginRow2;
    protected SettingRow selectedPluginRow3;

    private ArrayList<Plugins> pluginsList;

    public static PluginSettingFragment newInstance(ArrayList<Plugins> pluginsList) {
        PluginSettingFragment pluginSettingFragment = new PluginSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(EXTENDED_APPLICATIONS, pluginsList);
        pluginSettingFragment.setArguments(bundle);
        return pluginSettingFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pluginsList = getArguments().getParcelableArrayList(EXTENDED_APPLICATIONS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_plugin_setting, container, false);

        selectedPluginRow1 = (SettingRow) mainView.findViewById(R.id.btn_row_plugin1);
        selectedPluginRow2 = (SettingRow) mainView.findViewById(R.id.btn_row_plugin2);
        selectedPluginRow3 = (SettingRow) mainView.findViewById(R.id.btn_row_plugin3);
        String pluginName = null;
        // Stops at the first booted plugin. If none is booted, pluginName stays null, and both the
        // row status and the analytics label receive null.
        for (int i = 0; i < pluginsList.size(); i++) {
            if (pluginsList.get(i).isBoot()) {
                pluginName = pluginsList.get(i).getPluginName();
                break;
            }
        }
        String pluginText = getString(R.string.text_plugin);
        // Only the first row gets a title and a status; the second and third rows only get click
        // listeners.
        selectedPluginRow1.setTitle("" + pluginText);
        selectedPluginRow1.setStatus(pluginName);
        // Final copy so the anonymous start listener below can capture the name found above.
        final String selectedPluginName = pluginName;
        View.OnClickListener select_Event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickSelectedPluginButton();
                }
            }
        };
        // All three selection rows share one listener, so which row was tapped is not passed on.
        mainView.findViewById(R.id.btn_row_plugin1).setOnClickListener(select_Event);
        mainView.findViewById(R.id.btn_row_plugin2).setOnClickListener(select_Event);
        mainView.findViewById(R.id.btn_row_plugin3).setOnClickListener(select_Event);

        View.OnClickListener openPlugin_Event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickOpenPluginSetting();
                    // The event is sent only when a listener exists, and only after
                    // onClickOpenPluginSetting has run.
                    GoogleAnalyticsTracking.track(getActivity().getApplicationContext(),
                            "uiAction", "start_plugin", selectedPluginName);
                }
            }
        };
        mainView.findViewById(R.id.btn_row_start_plugin1).setOnClickListener(openPlugin_Event);
        mainView.findViewById(R.id.btn_row_start_plugin2).setOnClickListener(openPlugin_Event);
        mainView.findViewById(R.id.btn_row_start_plugin3).setOnClickListener(openPlugin_Event);

        return mainView;
    }
}
