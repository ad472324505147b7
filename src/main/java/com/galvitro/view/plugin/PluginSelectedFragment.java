/*
 * Shows the plugins passed to newInstance as a checkable list and lets the user pick which one
 * boots. The list travels through the fragment arguments, is read back in onCreate, and
 * onCreateView checks the row whose plugin reports isBoot. Tapping a different row starts
 * SetPluginsAsyncTask for that plugin. On success the listener from the base class receives the
 * progress dialog, and on error the base class shows its error dialog. Releasing the back key goes
 * through the same listener call, with a null dialog.
 */
package com.galvitro.view.plugin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galvitro.R;
import com.galvitro.connectiontask.SetPluginsAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.lib.http.entity.Plugins;
import com.galvitro.view.SimpleProgressDialogFragment;

import java.util.ArrayList;

public class PluginSelectedFragment extends PluginSettingBaseFragment {

    /**
     * Bundle key for the plugin list: newInstance writes it, and both onCreate and the item click
     * handler read it.
     */
    private static final String EXTENDED_APPLICATIONS = "EXTENDED_APPLICATIONS";
    private ArrayList<Plugins> pluginsList;
    /**
     * Row checked when the view is built. It stays 0 when no plugin is booted, and with several
     * booted plugins the last one wins because the loop keeps overwriting it.
     */
    private int checkedItem = 0;

    public PluginSelectedFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the list in the arguments, the only place onCreate looks for it, so a fragment made
     * with the bare constructor ends up with a null pluginsList.
     */
    public static PluginSelectedFragment newInstance(ArrayList<Plugins> pluginsList) {
        PluginSelectedFragment pluginSettingFragment = new PluginSelectedFragment();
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
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_plugin_selected, container, false);
        // The view must hold focus for the OnKeyListener below to receive key events, so that the
        // back key can be intercepted.
        mainView.setFocusableInTouchMode(true);
        mainView.requestFocus();
        mainView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean lastEvent = true;
                // Only the release of the back key is consumed; the key-down and every other key
                // return false and go on to default handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (mListener != null) {
                        mListener.onClickSettingPluginButton(null);
                    }
                } else {
                    lastEvent = false;
                }
                return lastEvent;
            }
        });

        // Labels are built in list order, so row position i maps straight to pluginsList index i,
        // which the click handler relies on.
        final String[] item = new String[pluginsList.size()];

        for (int i = 0; i < pluginsList.size(); i++) {
            Plugins plugins = pluginsList.get(i);
            item[i] = plugins.getPluginName();
            if (plugins.isBoot()) {
                checkedItem = i;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_multiple_choice,
                item);

        ListView plugin_listView = (ListView) mainView.findViewById(R.id.plugin_listView);
        plugin_listView.setAdapter(adapter);

        plugin_listView.setItemChecked(checkedItem, true);
        plugin_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                ArrayList<Plugins> pluginsList = getArguments().getParcelableArrayList
                        (EXTENDED_APPLICATIONS);
                final Plugins plugins = pluginsList.get(position);
                // Tapping the row checked at view creation sends nothing. checkedItem is never
                // updated here, so later taps are still compared against that first row.
                if (checkedItem != position) {
                    // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                    // waiting in the default serial queue.
                    new SetPluginsAsyncTask(PluginSelectedFragment.class.getSimpleName(),
                            getActivity().getApplicationContext(),
                            plugins, getFragmentManager(),
                            new SetPluginsAsyncTask.SetPluginsCallback() {
                                @Override
                                public void onComplete(Plugins plugins,
                                                       SimpleProgressDialogFragment
                                                               simpleProgressDialogFragment) {
                                    if (mListener != null) {
                                        mListener.onClickSettingPluginButton(
                                                simpleProgressDialogFragment);
                                    }
                                }

                                @Override
                                public void onError(ThetaCommandResult result) {
                                    showPluginSettingErrorDialog();
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        return mainView;
    }
}
