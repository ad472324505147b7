/*
 * Manages the access points the camera joins in client mode, up to five. GetAccessPointAsyncTask
 * fills autoAccessPointList, which is shown in a RecyclerView where the user can tap to edit,
 * swipe or press delete to remove, and drag to reorder. Every successful delete, reorder or dialog
 * confirmation fetches the list again with isFirst false, so the adapter and touch handling are
 * wired only once. Drag state (fromPos, toPos, priority_list, isLongTap, isIgnoreClearView) is
 * shared across the ItemTouchHelper callbacks and is set in onSelectedChanged and onMove before
 * clearView reads it. Losing Wi-Fi or the connection closes the screen.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvitro.connectiontask.DeleteAccessPointAsyncTask;
import com.galvitro.connectiontask.GetAccessPointAsyncTask;
import com.galvitro.connectiontask.SetAccessPointAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.http.entity.AccessPoint;
import com.galvitro.lib.http.entity.ListAccessPointResponseBody;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.view.CLDividerItemDecoration;
import com.galvitro.view.CLmodeRecycleViewAdapter;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.dialog.AccessPointSettingDialog;

import java.util.ArrayList;
import java.util.List;

public class CLModeAPSettingActivity extends SettingTabBaseActivity  implements AccessPointSettingDialog.NoticeDialogListener {

    private static final String TAG = "CLModeAPSettingActivity";

    /**
     * Cleared and refilled in place on each fetch rather than reassigned, so the reference handed
     * to the adapter on first load is the one that gets updated.
     */
    private List<AccessPoint> autoAccessPointList = new ArrayList<>();

    /**
     * Cap on stored entries: setCLModeView disables the add button once the list holds this many,
     * e.g. 5 entries disables it and 4 leaves it enabled.
     */
    protected static final int CLMODE_MAX_NUMBER = 5;

    private SimpleProgressDialogFragment simpleProgressDialog = null;

    private RecyclerView recyclerView = null;
    private ImageView addButtonImageView = null;
    private ImageView addCLSettingButton = null;
    private ItemTouchHelper.SimpleCallback simpleCallback = null;
    /**
     * Adapter positions from the latest onMove; clearView uses toPos to pick the dropped item,
     * then resets both to 0.
     */
    private int fromPos = 0;
    private int toPos = 0;
    /**
     * True from drag start until clearView; item taps and the add button are ignored meanwhile, so
     * a long press that starts a drag does not also open a dialog.
     */
    private boolean isLongTap = false;
    private CLmodeRecycleViewAdapter clmodeRecycleViewAdapter;
    List<AccessPoint> list;
    /**
     * Built at drag start as 1..n for n items, so the entry dropped at index i gets priority i +
     * 1.
     */
    private int[] priority_list;
    /**
     * Set when a swipe starts or completes, so the clearView that ends the swipe skips the reorder
     * request; the swipe path deletes instead.
     */
    private boolean isIgnoreClearView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cl_mode_ap_setting);
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // First load: isFirst true makes the response create the adapter and wire the listeners.
        getAccessPointList(true);

        // Wi-Fi loss or a full disconnect shows the failure toast and closes the screen; Wi-Fi
        // connect and BLE events are ignored.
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
     * Dismisses any earlier progress dialog before showing a new one, so repeated refreshes never
     * stack dialogs. On error only the dialog is closed and a toast shown; the list and view stay
     * as they were.
     */
    private void getAccessPointList(boolean isFirst) {
        if (simpleProgressDialog != null) {
            simpleProgressDialog.dismissAllowingStateLoss();
        }
        simpleProgressDialog = new SimpleProgressDialogFragment();
        simpleProgressDialog.show(getFragmentManager(), "SimpleProgressDialog");

        new GetAccessPointAsyncTask(getApplicationContext(), null, new GetAccessPointAsyncTask.CallBackTask() {
            @Override
            public void onComplete(ListAccessPointResponseBody response) {
                // A null array keeps the previous entries instead of clearing them, and the view
                // update below still runs.
                if(response.getResults().getAccessPoints() != null){
                    autoAccessPointList.clear();
                    autoAccessPointList.addAll(response.getResults().getAccessPoints());
                }
                initialAfterProcess(isFirst);
            }

            @Override
            public void onError(ThetaCommandResult result) {
                Log.d(TAG, "GetAccessPoint:error:" + result);
                if (simpleProgressDialog != null) {
                    simpleProgressDialog.dismissAllowingStateLoss();
                }
                failMessageToast.show();
            }
        }).execute();
    }

    /**
     * Runs after each successful fetch: rebinds the RecyclerView every time, wires the adapter,
     * gestures and add button only on the first fetch, then updates the add button and closes the
     * progress dialog.
     */
    private void initialAfterProcess(boolean isFirst) {
        initialRecyclerView(isFirst);

        if (isFirst){
        // CLmodeRecycleViewの初期化
        initializeCLModeView();
        }

        setCLModeView();

        if (simpleProgressDialog != null) {
            simpleProgressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Deletes by SSID. Success fetches the list again and logs an analytics event; a missing or
     * invalid parameter shows a toast and closes the screen, and other errors are only logged.
     */
    private void deleteAccessPoint(String ssidName) {
        new DeleteAccessPointAsyncTask(getApplicationContext(), ssidName, new DeleteAccessPointAsyncTask.CallBackTask() {
            @Override
            public void onComplete() {
                getAccessPointList(false);
                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "clmode_access_point_setting", "clmode_access_point_delete");
            }

            @Override
            public void onError(ThetaCommandResult result) {
                Log.d(TAG, "DeleteAccessPointAsyncTask:error:" + result);
                switch (result) {

                    case FAIL_MISSING_PARAMETER:
                    case FAIL_INVALID_PARAMETER:
                        Toast.makeText(CLModeAPSettingActivity.this,getString(R.string.text_fail_delete_ap), Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    default:
                        break;
                }
            }
        }).execute();
    }

    /**
     * Releases the event receiver created in onCreate before the activity finishes.
     */
    @Override
    public void finish() {

        if( eventReceiver != null ) {
            eventReceiver.destroy();
        }

        super.finish();
    }

    /**
     * Looks up the RecyclerView and gives it a new LinearLayoutManager on every call, but builds
     * the adapter around autoAccessPointList only on the first.
     */
    private void initialRecyclerView(boolean isFirst) {

        recyclerView = (RecyclerView) findViewById(R.id.cl_recycle_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        if(isFirst){
            clmodeRecycleViewAdapter = new CLmodeRecycleViewAdapter(getApplicationContext(), autoAccessPointList);
        }
    }

    private void initializeCLModeView() {
        // Tapping a row opens the edit dialog for that entry, unless a drag is in progress.
        clmodeRecycleViewAdapter.setOnItemClickListener(new CLmodeRecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if (!isLongTap) {
                    AccessPoint accessPointItem = autoAccessPointList.get(position);
                    AccessPointSettingDialog accessPointSettingDialog = AccessPointSettingDialog.newInstance(accessPointItem);
                    accessPointSettingDialog.showAllowingStateLoss(getFragmentManager());
                }
            }

        });

        clmodeRecycleViewAdapter.setOnItemDeleteClickListener(new CLmodeRecycleViewAdapter.OnItemDeleteClickListener() {
            @Override
            public void onItemDeleteClick(int position) {
                String ssidName = clmodeRecycleViewAdapter.getItemList().get(position).getSsid();
                deleteAccessPoint(ssidName);
            }
        });

        // Vertical drags reorder rows; horizontal swipes in either direction delete them.
        simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                // Called once per step past a neighbour, so a drag from 0 to 2 arrives as (0,1)
                // then (1,2) and toPos ends at the final slot. Each step moves the item within the
                // adapter's list, e.g. [A,B,C] with (0,1) becomes [B,A,C].
                fromPos = viewHolder.getAdapterPosition();
                toPos = target.getAdapterPosition();
                list = clmodeRecycleViewAdapter.getItemList();
                clmodeRecycleViewAdapter.notifyItemMoved(fromPos, toPos);
                list.add(toPos, list.remove(fromPos));
                // A real move clears any swipe flag, so the clearView that ends this drag sends
                // the reorder request.
                isIgnoreClearView = false;

                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                // Drag start highlights the row, blocks taps and builds priority_list before any
                // item moves; swipe start sets the flag that makes clearView skip.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
                    isLongTap = true;
                    getProiorityList();
                }else if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    isIgnoreClearView = true;
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                // Runs when any drag or swipe gesture ends. After a drag it sends the item now at
                // toPos with priority toPos + 1, e.g. a drop into slot 2 sends priority 3. If a
                // drag ends with no onMove, toPos is still 0 from the last reset, so the top entry
                // is sent with priority 1.
                if (isIgnoreClearView) {
                    isIgnoreClearView = false;
                } else {
                    viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                    clmodeRecycleViewAdapter.notifyDataSetChanged();

                    //set an accesspoint moved
                    final AccessPoint accessPoint = new AccessPoint();
                    accessPoint.setSsid(clmodeRecycleViewAdapter.getItemList().get(toPos).getSsid());
                    accessPoint.setConnectionPriority(priority_list[toPos]);
                    accessPoint.setSsidStealth(true);

                    // Success fetches the list again; a missing or invalid parameter or a mode
                    // mismatch shows a toast and closes the screen, and other errors are only
                    // logged.
                    new SetAccessPointAsyncTask(getApplicationContext(), accessPoint, new SetAccessPointAsyncTask.CallBackTask() {
                        @Override
                        public void onComplete() {
                            getAccessPointList(false);
                            GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "clmode_access_point_setting", "clmode_access_point_move");
                        }
                        @Override
                        public void onError(ThetaCommandResult result) {
                            Log.d(TAG, "SetAccessPointAsyncTask:error:" + result);
                            switch (result) {
                                case FAIL_MISSING_PARAMETER:
                                case FAIL_INVALID_PARAMETER:
                                case FAIL_MODE_MISMATCH:
                                    Toast.makeText(CLModeAPSettingActivity.this, getString(R.string.text_fail_ap), Toast.LENGTH_LONG).show();
                                    finish();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).execute();

                    //Initialize the data
                    fromPos = 0;
                    // Resets the drag state so the next gesture starts from slot 0 and taps work
                    // again.
                    toPos = 0;
                    list = null;
                    isLongTap = false;
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Deletes the swiped entry by SSID; the flag keeps the following clearView from
                // also sending a reorder.
                int position = viewHolder.getAdapterPosition();
                String ssidName = clmodeRecycleViewAdapter.getItemList().get(position).getSsid();
                deleteAccessPoint(ssidName);
                isIgnoreClearView = true;
            }
        };

        recyclerView.setAdapter(clmodeRecycleViewAdapter);
        recyclerView.addItemDecoration(new CLDividerItemDecoration(recyclerView.getContext(), R.drawable.line));

        // The add button opens the dialog with an empty AccessPoint, ignored mid-drag;
        // setCLModeView enables or disables this same view.
        addCLSettingButton = (ImageView) findViewById(R.id.btn_add_cl_setting);
        addCLSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isLongTap) {
                    AccessPoint accessPointItem = new AccessPoint();
                    AccessPointSettingDialog accessPointSettingDialog = AccessPointSettingDialog.newInstance(accessPointItem);
                    accessPointSettingDialog.showAllowingStateLoss(getFragmentManager());
                }
            }
        });

        // Attaching the helper activates the callback; this happens once because this method runs
        // only on the first load.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);

        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Fills priority_list with 1..size of the adapter's list, e.g. 3 items give {1,2,3}; clearView
     * indexes it by drop position.
     */
    private void getProiorityList() {
        list = clmodeRecycleViewAdapter.getItemList();
        priority_list = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            priority_list[i] = i + 1;
        }
    }

    /**
     * Disables the add button when the list is at or above CLMODE_MAX_NUMBER and enables it
     * otherwise.
     */
    private void setCLModeView(){

        addButtonImageView = (ImageView) findViewById(R.id.btn_add_cl_setting);
        if (CLMODE_MAX_NUMBER <= autoAccessPointList.size()) {
            addButtonImageView.setEnabled(false);
        } else {
            addButtonImageView.setEnabled(true);
        }
    }

    /**
     * Starts the screen now when the app is in the foreground; otherwise stores a listener in the
     * shared onActivityStartListener field to start it later, replacing any start still pending.
     */
    public static void startView(final Activity activity) {
        if(isApplicationForeground(activity)) {
            startCLModeSettingView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startCLModeSettingView(activity);
                }
            };
        }
    }

    private static void startCLModeSettingView(Activity activity){
        final Intent intent = new Intent(activity, CLModeAPSettingActivity.class);
        // Together these bring an existing instance in the task to the top and clear the screens
        // above it instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivity(intent);

    }


    /**
     * Confirming the dialog fetches the list again so the added or edited entry appears, then logs
     * an add event; cancelling does nothing.
     */
    @Override
    public void onDialogPositiveClick(ThetaDialogFragment dialog) {

        getAccessPointList(false);
        GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "clmode_access_point_setting", "clmode_access_point_add");
    }

    @Override
    public void onDialogNegativeClick(ThetaDialogFragment dialog) {

    }
}
