/*
 * Shows the media on a connected camera as rows of thumbnails across three tabs (not yet
 * transferred, already transferred, all) and downloads a chosen item to local storage before
 * opening it in a sphere viewer. GetThumbTask pages through the camera listing, caches each
 * thumbnail as a private PNG through saveThumb, records it with DBAdapter and then builds the list
 * view. GetImageTask downloads one item, converting videos first when asked, and moves its Photo
 * from the not-transferred list to the transferred list. The flags selectMode, isTransfer and
 * rejectTransition are switched together in changePhaseTo; they decide which toolbar menu, swipe
 * handling and tab clicks are active. Storage-permission requests are handed to the waiting
 * background task through the shared countDownLatch, which onRequestPermissionsResult releases.
 */
package com.galvitro;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitro.db.DBAdapter;
import com.galvitro.dualfisheye.PosterFrameCreator;
import com.galvitro.entity.Photo;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.eventlistener.ConvertProgressingListener;
import com.galvitro.lib.eventlistener.DataReceivingListener;
import com.galvitro.lib.http.entity.ConvertVideoFormats;
import com.galvitro.lib.http.entity.ConvertVideoFormats.TopBottomCorrection;
import com.galvitro.lib.http.entity.Entry;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.ListAllResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.opengl.OpenGLRenderer;
import com.galvitro.opengl.SightPosition;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.util.FileUtil;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.ImageUtility;
import com.galvitro.util.ThetaLibUtil;
import com.galvitro.view.CircleProgressBar;
import com.galvitro.view.CircleProgressDialogFragment;
import com.galvitro.view.OverScrollableScrollView;
import com.galvitro.view.ThumbnailFrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Camera-side album screen built on CameraAlbumTabBaseActivity, from which it inherits the thumb
 * lists, phase flags, dialogs and toasts that it reads and writes.
 */
public class CameraAlbumActivity extends CameraAlbumTabBaseActivity {

    private final static String TAG = "CameraAlbumActivity";
    /**
     * Number of thumbnails per row; it is used as the row's weight sum and returned by
     * getMaxThumbsCountInRow.
     */
    private final static int MAX_THUMBS_IN_ROW = 4;
    /**
     * Model string read from the camera info at creation. showSphereView compares it to choose the
     * conversion dialogs, and startTransfer receives it.
     */
    protected String modelName;
    /**
     * Renderer whose getSight() gives the starting view direction passed to
     * MovieSphereViewActivity.
     */
    protected OpenGLRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts on the stored tab. changeTab keeps selectedTabinCameraActivity equal to
        // selectedTab.
        selectedTab = selectedTabinCameraActivity;

        setContentView(R.layout.activity_camera_album);

        // ThetaController.info must already hold the connected camera's info. When it is null the
        // user gets the connection-failed toast, the activity finishes and modelName stays null.
        InfoResponseBody info = ThetaController.info;
        if (info == null) {
            failedToConnectToast.show();
            this.finish();
        } else {
            modelName = info.getModel();
        }
        // Registers the disconnect callbacks below, so a lost Wi-Fi or camera link closes this
        // screen.
        eventReceiver = ThetaEventReceiver.getInstance(getApplicationContext(), new ThetaCallbacks());
        renderer = new OpenGLRenderer();

        final TextView tabNotTransferred = (TextView) this.findViewById(R.id.camera_not_transfered_thumbs);
        final TextView tabAlreadyTransferred = (TextView) this.findViewById(R.id.camera_already_transfered_thumbs);
        final TextView tabAll = (TextView) this.findViewById(R.id.camera_all_thumbs);

        final View tabsBarIndicator = this.findViewById(R.id.tabs_bar_indicator);

        // Each tab click slides the indicator under the tapped tab and then switches to tab 0, 1
        // or 2. changeTab refuses the switch while a transfer runs, although the indicator still
        // animates.
        tabNotTransferred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateLine(v.getX());
                changeTab(0);
            }
        });

        tabAlreadyTransferred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateLine(v.getX());
                changeTab(1);
            }
        });

        tabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateLine(v.getX());
                changeTab(2);
            }
        });

        tabsBarIndicator.setMinimumWidth(tabNotTransferred.getWidth());

        // Views have no position or width until the first layout pass, so the selected tab is
        // applied again once layout is done. The listener then removes itself so it runs once. The
        // removal method has a different name before API 16, hence the version check.
        ViewTreeObserver viewTreeObserver = tabNotTransferred.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                changeTab(selectedTab);
                if(Build.VERSION.SDK_INT >= 16) {
                    tabNotTransferred.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    tabNotTransferred.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Horizontal swipes over the thumbnail list change tabs through the listener built in
        // createAlbumThumbTouchEventListener.
        final OverScrollableScrollView overScrollableScrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        overScrollableScrollView.setAlbumThumbTouchEventListener(createAlbumThumbTouchEventListener());

        // Styles the tab bar for the stored tab before layout. The layout listener above corrects
        // positions once widths are known.
        refreshTab();

        // Resets the touch, cancel and transfer flags so a new instance starts in the browsing
        // state.
        untouchable = false;
        rejectTransition = false;
        isTransferCancel = false;
        isTransfer = false;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        super.onCreate(savedInstanceState);

        // The toolbar becomes the action bar, and onCreateOptionsMenu fills it with the menu for
        // the current phase.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_camera);
        setSupportActionBar(toolbar);
    }

    /**
     * Connection callbacks. Wi-Fi loss and a general disconnect both show the connection-failed
     * toast and finish the activity. The connect events and the BLE events need no action here.
     */
    private class ThetaCallbacks implements ThetaEventReceiver.ThetaEventCallback {

        @Override
        public void onWifiConnect() {
        }

        @Override
        public void onWifiDisconnect() {
            failedToConnectToast.show();
            CameraAlbumActivity.this.finish();
        }

        @Override
        public void onBleConnect() {
        }

        @Override
        public void onBleDisconnect() {
        }

        @Override
        public void onDisconnect() {
            failedToConnectToast.show();
            CameraAlbumActivity.this.finish();
        }
    }

    /**
     * Switches the visible tab. It does nothing while isTransfer is set, so the list is not
     * rebuilt under a running download. Otherwise it stores the choice in both tab fields,
     * restyles the tab bar and rebuilds the thumbnail view from getLoadedThumbList for the new
     * tab.
     */
    private void changeTab(int newTab) {
        if (isTransfer == true) {
            return;
        }

        selectedTab = newTab;
        selectedTabinCameraActivity = newTab;

        refreshTab();

        List<Photo> thumbs = getLoadedThumbList();
        Map<String, List<Photo>> thumbMap = groupThumbsByCaptureDate(thumbs);
        makeThumbListView(thumbMap);
    }

    /**
     * Slides the tab indicator horizontally to x over 150 ms. Callers pass the left edge of the
     * target tab.
     */
    protected void animateLine(float x) {
        final View line = findViewById(R.id.tabs_bar_indicator);
        ViewCompat.animate(line).x(x).setDuration(150).start();
    }

    /**
     * Finds the current tab from the indicator's x. An exact match with the first or second tab's
     * x picks that tab; any other position picks the third tab. While the indicator is between
     * tabs, during an animation or a swipe, the result is therefore the third tab.
     */
    protected TextView getSelectTab() {
        final TextView tabNotTransferred = (TextView) this.findViewById(R.id.camera_not_transfered_thumbs);
        final TextView tabAlreadyTransferred = (TextView) this.findViewById(R.id.camera_already_transfered_thumbs);
        final TextView tabAll = (TextView) this.findViewById(R.id.camera_all_thumbs);
        final View tabsBarIndicator = this.findViewById(R.id.tabs_bar_indicator);

        TextView tab;
        float x = tabsBarIndicator.getX();

        if (x == tabNotTransferred.getX()) {
            tab = tabNotTransferred;
        } else if (x == tabAlreadyTransferred.getX()) {
            tab = tabAlreadyTransferred;
        } else {
            tab = tabAll;
        }

        return tab;
    }

    /**
     * The views are looked up once and captured by the returned listener. changePhaseTo installs a
     * fresh listener when returning to browsing.
     */
    private OverScrollableScrollView.AlbumThumbTouchEventListener createAlbumThumbTouchEventListener() {
        final TextView tabNotTransferred = (TextView) this.findViewById(R.id.camera_not_transfered_thumbs);
        final TextView tabAlreadyTransferred = (TextView) this.findViewById(R.id.camera_already_transfered_thumbs);
        final TextView tabAll = (TextView) this.findViewById(R.id.camera_all_thumbs);
        final View tabsBarIndicator = this.findViewById(R.id.tabs_bar_indicator);
        final OverScrollableScrollView overScrollableScrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);

        // swiping horizontally over the thumbnails drags the list and the tab indicator, then snaps to a tab
        return new OverScrollableScrollView.AlbumThumbTouchEventListener() {
            // Gesture state shared across the events of one gesture. flag and isXScroll together
            // decide whether a gesture counts as a horizontal swipe.
            float startX, startY, endX, currentX, currentY;
            TextView currentPointView = null;
            boolean flag = false;
            boolean isXScroll = false;

            @Override
            public boolean albumThumbOnTouch(MotionEvent event) {
                // No swiping while a transfer runs. Returning false leaves the event to normal
                // scrolling.
                if (isTransfer == true) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Remembers the tab the gesture started on, so the indicator can be offset
                        // from that tab's x while dragging.
                        currentPointView = getSelectTab();
                        startX = event.getX();
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        currentX = event.getX();
                        currentY = event.getY();

                        float differenceX = Math.abs(currentX - startX);
                        float differenceY = Math.abs(currentY - startY);

                        // The axis is decided once, on the first move after an earlier ACTION_UP
                        // has set flag. More horizontal than vertical travel marks the gesture as
                        // a swipe. Clearing flag makes later moves keep that decision until the
                        // next ACTION_UP.
                        if (flag == true) {
                            if (differenceX > differenceY) {
                                isXScroll = true;
                            }
                            flag = false;
                        }

                        // The drag is damped by 2.5. A finger moving 100 px left gives moveX = 40,
                        // so the list shifts 40 px left and the indicator sits 40 px right of the
                        // starting tab.
                        float moveX = (startX - currentX) / 2.5f;

                        if (isXScroll == true) {
                            overScrollableScrollView.setX(-moveX);
                            tabsBarIndicator.setX(currentPointView.getX() + moveX);
                            // Consuming the move keeps the scroll view from also scrolling
                            // vertically during a swipe.
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Arms the axis check for the next gesture and ends the current swipe.
                        flag = true;
                        isXScroll = false;

                        // The list always springs back to x = 0; the indicator's position alone
                        // decides the new tab.
                        ViewCompat.animate(overScrollableScrollView).x(0).setDuration(150).start();

                        // Snaps by the indicator's centre. Left of the second tab's left edge
                        // picks tab 0, left of the third tab's left edge picks tab 1, and anything
                        // else picks tab 2. changeTab is called only when the tab actually
                        // changes, which avoids rebuilding the list for nothing.
                        float x = tabsBarIndicator.getX() + tabsBarIndicator.getWidth() / 2;

                        if (x < tabAlreadyTransferred.getX()) {
                            animateLine(tabNotTransferred.getX());
                            if (selectedTab != 0) {
                                changeTab(0);
                            }
                        } else if (x < tabAll.getX()) {
                            animateLine(tabAlreadyTransferred.getX());
                            if (selectedTab != 1) {
                                changeTab(1);
                            }
                        } else {
                            animateLine(tabAll.getX());
                            if (selectedTab != 2) {
                                changeTab(2);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        };
    }

    /**
     * When isApplicationForeground returns true the album starts at once. Otherwise the start is
     * stored in onActivityStartListener and runs when that listener is invoked.
     */
    public static void startView(final Activity activity) {
        boolean isBackground = isApplicationForeground(activity);
        if (isBackground) {
            CameraAlbumActivity.startViewCameraAlbum(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    CameraAlbumActivity.startViewCameraAlbum(activity);
                }
            };
        }
    }

    /**
     * SINGLE_TOP with CLEAR_TOP reuses an album instance already on the back stack and removes the
     * activities above it, instead of stacking a second album.
     */
    private static void startViewCameraAlbum(Activity baseActivity) {
        Intent intent = new Intent(baseActivity, CameraAlbumActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        baseActivity.startActivity(intent);
    }

    /**
     * Restyles the three tabs. All are reset to the unfocused colour, and all are made clickable
     * except in select mode. The tab for selectedTab then gets the focused colour, becomes
     * unclickable and has the indicator moved under it. selectedTab must be 0, 1 or 2 for a tab to
     * be found.
     */
    @Override
    protected void refreshTab() {
        final TextView tabNotTransferred = (TextView) this.findViewById(R.id.camera_not_transfered_thumbs);
        final TextView tabAlreadyTransferred = (TextView) this.findViewById(R.id.camera_already_transfered_thumbs);
        final TextView tabAll = (TextView) this.findViewById(R.id.camera_all_thumbs);

        List<TextView> tabList = new ArrayList<>();
        tabList.add(tabNotTransferred);
        tabList.add(tabAlreadyTransferred);
        tabList.add(tabAll);

        for (TextView tab : tabList) {
            if (selectMode == true) {
                tab.setClickable(false);
            } else {
                tab.setClickable(true);
            }

            tab.setTextColor(getResources().getColor(R.color.text_unfocused));
            tab.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }

        TextView tab = null;
        if (selectedTab == 0) {
            tab = tabNotTransferred;
        } else if (selectedTab == 1) {
            tab = tabAlreadyTransferred;
        } else if (selectedTab == 2) {
            tab = tabAll;
        }

        final View tabsBarIndicator = this.findViewById(R.id.tabs_bar_indicator);
        ViewGroup.LayoutParams params = tabsBarIndicator.getLayoutParams();
        // The indicator takes the first tab's width. The swipe handler's snap test uses this width
        // to find the indicator's centre.
        int baseWidth = tabNotTransferred.getWidth();
        params.width = baseWidth;
        tabsBarIndicator.setLayoutParams(params);
        tabsBarIndicator.setX(tab.getX());

        tab.setClickable(false);
        tab.setTextColor(getResources().getColor(R.color.text));
    }

    /**
     * Releases the background task waiting on countDownLatch. Request code 2 comes from
     * GetImageTask; an empty or denied result sets isTransferCancel and shows the permission
     * message, so that download ends with Result 1. Request code 3 comes from
     * startCameraSphereTask, which checks the permission again itself once the latch opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2 && (permissions.length == 0 || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]))) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                isTransferCancel = true;
                checkPermission.show();
            }
            countDownLatch.countDown();
        } else if (requestCode == 3 && (permissions.length == 0 || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]))) {
            countDownLatch.countDown();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Picks the toolbar menu from the phase flags: the selection menu in select mode, an empty
     * menu with a close button during a transfer, and the browsing menu otherwise. hideTabBars and
     * showTabBars call invalidateOptionsMenu, so this runs again after phase changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_camera);
        if (selectMode == true) {
            toolbar.inflateMenu(R.menu.menu_select_camera);

            toolbar.setNavigationIcon(R.drawable.navigation_btn_close_black_normal);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // During a transfer (rejectTransition set) the close button asks before
                    // cancelling; the dialog is created once and reused. Otherwise it returns
                    // straight to browsing.
                    if (rejectTransition == true) {
                        if (cancelTransferDialog == null) {
                            cancelTransferDialog = new CancelTransferDialog();
                        }
                        cancelTransferDialog.show(getFragmentManager(), null);
                    } else {
                        changePhaseTo(Phase.BROWSING);
                    }
                }
            });

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // The counts are read at click time because the lists change as transfers and
                    // deletions complete.
                    int maxAlreadyTransferredCount = thumbsAlreadyTransferred.size();
                    int maxNotTransferredCount = thumbsNotTransferred.size();
                    int checkedThumbCount = checkedThumbList.size();

                    switch (item.getItemId()) {
                        case R.id.menu_delete:
                            // Deleting needs at least one checked thumbnail. The dialog carries
                            // out the delete after the user confirms.
                            if (checkedThumbCount > 0) {
                                DeleteDialog confirmDialog = new DeleteDialog();
                                confirmDialog.show(getFragmentManager(), null);
                            }
                            break;
                        case R.id.menu_transfer:
                            startTransfer(modelName);
                            break;
                        case R.id.menu_select_all:
                            // Select-all toggles. The limit is the size of the list the current
                            // tab shows, and the third tab counts both lists. Example: 3 not
                            // transferred plus 2 transferred on the third tab gives 5. With 4
                            // checked, every loaded thumbnail becomes checked; with 5 checked, all
                            // are cleared.
                            int maxTransferCount;
                            if (selectedTab == 0) {
                                maxTransferCount = maxNotTransferredCount;
                            } else if (selectedTab == 1) {
                                maxTransferCount = maxAlreadyTransferredCount;
                            } else {
                                maxTransferCount = maxNotTransferredCount + maxAlreadyTransferredCount;
                            }

                            if (checkedThumbCount < maxTransferCount) {
                                checkedThumbList.clear();
                                checkedThumbList.addAll(getLoadedThumbList());
                                setAllCheckMark();
                                clearAllCheckMarkArea();
                            } else {
                                checkedThumbList.clear();
                                clearAllCheckMark();
                                setAllCheckMarkArea();
                            }
                            break;
                    }
                    return false;
                }
            });
        } else if (isTransfer == true) {
            toolbar.inflateMenu(R.menu.menu_no_menu);

            toolbar.setNavigationIcon(R.drawable.navigation_btn_close_black_normal);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rejectTransition == true) {
                        if (cancelTransferDialog == null) {
                            cancelTransferDialog = new CancelTransferDialog();
                        }
                        cancelTransferDialog.show(getFragmentManager(), null);
                    } else {
                        changePhaseTo(Phase.BROWSING);
                    }
                }
            });
        } else {
            // In browsing mode the navigation icon is removed, and the handled menu item enters
            // select mode.
            toolbar.inflateMenu(R.menu.menu_camera_album);
            toolbar.setNavigationIcon(null);

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_more_select:
                            changePhaseTo(Phase.SELECTING);
                            break;
                    }
                    return false;
                }
            });
        }
        return true;
    }

    /**
     * Sets isTransfer, selectMode and rejectTransition together for each phase. It also switches
     * pull-to-refresh and shows or hides the tab bar. Swiping is re-enabled by installing a fresh
     * listener in BROWSING and disabled with a null listener in SELECTING. Keep-screen-on is added
     * for TRANSFERRING and cleared in the other two phases, so a long download is not cut by the
     * screen timeout.
     */
    @Override
    void changePhaseTo(Phase phase) {
        OverScrollableScrollView overScrollableScrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        switch (phase) {
            case BROWSING:
                rejectTransition = false;
                isTransfer = false;
                selectMode = false;

                // Leaving select mode drops every check mark, and the title goes back to the
                // activity title.
                checkedThumbList.clear();
                clearAllCheckMark();
                clearAllCheckMarkArea();
                setTitle(activityTitle);
                overScrollableView.setRefreshEnable(true);
                overScrollableScrollView.setAlbumThumbTouchEventListener(createAlbumThumbTouchEventListener());
                showTabBars();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case SELECTING:
                rejectTransition = false;
                isTransfer = false;
                selectMode = true;

                // Shows the check area on the thumbnails so items can be ticked.
                setAllCheckMarkArea();
                setTitle(R.string.select_item);
                overScrollableView.setRefreshEnable(false);
                overScrollableScrollView.setAlbumThumbTouchEventListener(null);
                hideTabBars();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case TRANSFERRING:
                // TRANSFERRING leaves the touch listener in place, but albumThumbOnTouch ignores
                // events while isTransfer is set.
                rejectTransition = true;
                isTransfer = true;
                selectMode = false;

                overScrollableView.setRefreshEnable(false);
                setTitle(R.string.title_cam_storage);
                hideTabBars();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the tab strip, the indicator and the floating shooting button for the select and
     * transfer phases. It then restyles the tabs, which also applies selectMode to their
     * clickability, and rebuilds the toolbar menu.
     */
    private void hideTabBars() {
        tab.setVisibility(View.GONE);
        final LinearLayout cameraThumbsTab = (LinearLayout) this.findViewById(R.id.camera_thumbs_tab);

        cameraThumbsTab.setVisibility(View.GONE);

        final View tabsBarIndicator = this.findViewById(R.id.tabs_bar_indicator);

        tabsBarIndicator.setVisibility(View.GONE);

        refreshTab();

        ImageView floatingShootingButton = (ImageView) findViewById(R.id.imageView_floating_shooting_button);
        floatingShootingButton.setVisibility(View.GONE);

        invalidateOptionsMenu();
    }

    /**
     * Undoes hideTabBars when returning to browsing, again restyling the tabs and rebuilding the
     * menu.
     */
    private void showTabBars() {
        tab.setVisibility(View.VISIBLE);
        final LinearLayout cameraThumbsTab = (LinearLayout) this.findViewById(R.id.camera_thumbs_tab);

        cameraThumbsTab.setVisibility(View.VISIBLE);

        final View tabsBarIndicator = this.findViewById(R.id.tabs_bar_indicator);

        tabsBarIndicator.setVisibility(View.VISIBLE);

        refreshTab();

        ImageView floatingShootingButton = (ImageView) findViewById(R.id.imageView_floating_shooting_button);
        floatingShootingButton.setVisibility(View.VISIBLE);

        this.invalidateOptionsMenu();
    }

    /**
     * Pull-to-refresh reloads the whole camera listing through GetThumbTask.
     */
    @Override
    protected void refresh() {
        new GetThumbTask().execute();
    }

    /**
     * Opens a tapped thumbnail. If DBAdapter already knows a local file for the item, it opens in
     * the viewer straight away. Otherwise it must be downloaded first, after a free-space check
     * with a 1024000-byte margin: a 2000000-byte file needs more than 3024000 bytes free.
     */
    @Override
    protected void showSphereView(final Photo thumb, final View view, final CircleProgressBar circleProgressBar, final ThumbnailFrameLayout thumbFrame) {
        DBAdapter dbAdapter = new DBAdapter(this);
        String imageFilePath = thumb.getImageFilePath();

        if (dbAdapter.check(imageFilePath, null, null)) {
            new startCameraSphereTask(thumb).execute();
        } else {
            File storage = new File(Environment.getExternalStorageDirectory().getPath());
            long transferSize = thumb.getObjectCompressedSize();

            if ((transferSize + 1024000) > storage.getFreeSpace()) {
                transferSizeOver.show();
            } else {
                Photo.FileResolution fileResolution = thumb.getFileResolution();

                // For the one model name compared here, videos go through a conversion dialog,
                // chosen by whether the resolution is MOVIE_LARGE, and photos download directly.
                // For other models, any item larger than 47185920 bytes first asks for
                // confirmation; smaller ones download directly.
                if ("RICOH THETA V".equals(modelName)) {
                    if (thumb.getObjectFormat().equals("MP4")) {
                        if (fileResolution == Photo.FileResolution.MOVIE_LARGE) {
                            MovieConvertDialog confirmDialog = MovieConvertDialog.newInstance(transferSize);
                            TransferConfirmListener tfl = new SingleTransferConfirmDialogListener(thumb, view, circleProgressBar, thumbFrame);
                            confirmDialog.setListener(tfl);
                            confirmDialog.show(getFragmentManager(), null);
                        } else {
                            CorrectionConvertDialog confirmDialog = CorrectionConvertDialog.newInstance(transferSize);
                            TransferConfirmListener tfl = new SingleTransferConfirmDialogListener(thumb, view, circleProgressBar, thumbFrame);
                            confirmDialog.setListener(tfl);
                            confirmDialog.show(getFragmentManager(), null);
                        }
                    } else {
                        new GetImageTask(thumb, (ImageView) view, circleProgressBar, thumbFrame, TransferType.NO_CONVERT, TopBottomCorrection.APPLY).execute();
                    }

                } else {
                    if (transferSize > 47185920) {
                        TransferConfirmDialog confirmDialog = new TransferConfirmDialog();
                        confirmDialog.setTransferSize(transferSize);
                        TransferConfirmListener tfl = new SingleTransferConfirmDialogListener(thumb, view, circleProgressBar, thumbFrame);
                        confirmDialog.setListener(tfl);
                        confirmDialog.show(getFragmentManager(), null);
                    } else {
                        new GetImageTask(thumb, (ImageView) view, circleProgressBar, thumbFrame, TransferType.NO_CONVERT, TopBottomCorrection.APPLY).execute();
                    }
                }
            }
        }
    }

    /**
     * Dialog callback that carries the tapped thumbnail's views to GetImageTask. A plain transfer
     * downloads without conversion; a conversion passes on the chosen type and top-bottom
     * correction.
     */
    class SingleTransferConfirmDialogListener implements TransferConfirmListener {
        Photo thumb;
        View view;
        CircleProgressBar circleProgressBar;
        ThumbnailFrameLayout thumbFrame;

        public SingleTransferConfirmDialogListener(Photo thumb, View view, CircleProgressBar circleProgressBar,
                                                   ThumbnailFrameLayout thumbFrame){
            this.thumb = thumb;
            this.view = view;
            this.circleProgressBar = circleProgressBar;
            this.thumbFrame = thumbFrame;
        }

        @Override
        public void onTransfer() {
            new GetImageTask(thumb, (ImageView) view, circleProgressBar, thumbFrame, TransferType.NO_CONVERT, TopBottomCorrection.APPLY).execute();
        }

        @Override
        public void onConvert(TransferType convertType, TopBottomCorrection correction) {
            new GetImageTask(thumb, (ImageView) view, circleProgressBar, thumbFrame, convertType, correction).execute();
        }
    }

    /**
     * Deletes an item on the camera first, so a camera failure throws before anything local
     * changes. If the database has no local image path for the item, its record is removed.
     * Otherwise the record is kept and only its camera thumbnail name is cleared. The cached
     * camera thumbnail file is deleted in both cases.
     */
    @Override
    protected void deleteObject(Photo photo) throws ThetaException, ThetaIOException {
        // makeAnalysticTrackAddInvoker adds this screen's suffix to the label.
        makeAnalysticTrackAddInvoker(this, "uiAction", "delete", "execution");

        String imageFilePath = photo.getImageFilePath();
        String appThumbFileName = photo.getAppThumbFileName();
        String cameraThumbFileName = photo.getCameraThumbFileName();

        DBAdapter dbAdapter = new DBAdapter(this);
        Photo deleteFileInfo = dbAdapter.select(imageFilePath, appThumbFileName, cameraThumbFileName);

        ThetaController theta = ThetaController.getInstance(getApplicationContext());
        theta.delete(String.valueOf(photo.getFileUri()));

        try{
            if (deleteFileInfo == null || deleteFileInfo.getImageFilePath() == null) {
                dbAdapter.delete(imageFilePath, appThumbFileName, cameraThumbFileName);
            } else {
                deleteFileInfo.setCameraThumbFileName(null);
                dbAdapter.save(deleteFileInfo);
            }
            deleteFile(cameraThumbFileName);
        } catch (IOException e) {
            Log.d(TAG, "Failed to delete the Photo@" + imageFilePath);
        }

    }

    @Override
    protected int getMaxThumbsCountInRow() {
        return MAX_THUMBS_IN_ROW;
    }

    @Override
    protected LinearLayout makeThumbRow(boolean lastRowInDay) {
        LinearLayout thumbRow = new LinearLayout(this);
        // The row's weight sum equals MAX_THUMBS_IN_ROW.
        thumbRow.setWeightSum(MAX_THUMBS_IN_ROW);
        return thumbRow;
    }

    /**
     * Inflates one thumbnail frame. For MP4 items it also shows the video badge with the file
     * size.
     */
    @Override
    protected ThumbnailFrameLayout makeThumbFrame(LinearLayout thumbRow, final Photo thumb, boolean firstThumbInRow, boolean lastThumbInRow) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ThumbnailFrameLayout thumbFrame;
        thumbFrame = (ThumbnailFrameLayout) inflater.inflate(R.layout.camera_circle_thumb, thumbRow, false);
        thumbFrame.setImage(thumb);

        if (thumb.getObjectFormat().equals("MP4")) {
            LinearLayout videoMarkTimeLayout = (LinearLayout) thumbFrame.findViewById(R.id.video_thumb_camera_album);
            TextView videoSizeText = (TextView) thumbFrame.findViewById(R.id.video_size);

            // Sizes use 1024-based units. Below 10 they get one decimal; from 10 up they are
            // rounded to whole numbers. For example, 5242880 bytes gives 5.0MB, 524288000 gives
            // 500MB and 2147483648 gives 2.0GB. The decimal separator follows the default locale.
            long videoSize = thumb.getObjectCompressedSize();
            String videoSizeFormat;

            // size under 10MB => "%1.1fMB" (MegaBytes)
            if (videoSize < 10*1024*1024) {
                videoSizeFormat = String.format(Locale.getDefault(), "%1.1fMB", videoSize / (1024.0f * 1024.0f));
            }
            // size under 1GB => "%3dMB" (MegaBytes)
            else if (videoSize < 1024*1024*1024) {
                videoSizeFormat = String.format(Locale.getDefault(), "%3dMB", Math.round(videoSize / (1024.0f * 1024.0f)));
            }
            // size under 10GB => "%1.1fGB" (GigaBytes)
            else if (videoSize < (long)10*1024*1024*1024) {
                videoSizeFormat = String.format(Locale.getDefault(), "%1.1fGB", videoSize / (1024.0f * 1024.0f * 1024.0f));
            }
            // else => "%3dGB" (GigaBytes)
            else {
                videoSizeFormat = String.format(Locale.getDefault(), "%3dGB", Math.round(videoSize / (1024.0f * 1024.0f * 1024.0f)));
            }

            videoSizeText.setText(videoSizeFormat);

            videoMarkTimeLayout.setVisibility(View.VISIBLE);
        }

        return thumbFrame;
    }

    /**
     * Makes sure a listing entry has a cached thumbnail and a database record. A record found by
     * camera thumbnail name counts as done. If its serial number matches, the stored Photo is
     * updated in memory with the current URI and width and copied into key. SUCCESS is then
     * returned without contacting the camera.
     */
    @Override
    protected GetImageCommandResult saveThumb(Photo key) throws IOException, ThetaException, ThetaIOException {
        GetImageCommandResult result;
        String cameraThumbFileName = key.getCameraThumbFileName();

        DBAdapter dbAdapter = new DBAdapter(this);
        Photo photoInDb = dbAdapter.select(null, null, cameraThumbFileName);

        if (photoInDb != null) {
            if (photoInDb.getSerialNumber().equals(key.getSerialNumber())) {
                photoInDb.setCameraThumbFileName(cameraThumbFileName);
                photoInDb.setFileUri(key.getFileUri());
                photoInDb.setWidth(key.getWidth());

                key.init(photoInDb);
            }

            return GetImageCommandResult.SUCCESS;
        }

        ThetaController controller = ThetaController.getInstance(getApplicationContext());

        try {
            // Entries of format other return FILE_FORMAT_OTHER. Entries without a size or a
            // capture date return FAIL_ILLEGAL_FILE.
            if (key.getObjectFormat().equals("other")) {
                result = GetImageCommandResult.FILE_FORMAT_OTHER;
            } else if (key.getObjectCompressedSize() != 0 && key.getCaptureDate() != null) {
                Bitmap circleThumb = null;

                // Photos use the camera's image thumbnail. Every other format goes through the
                // video thumbnail and the dual-fisheye circle cutter.
                if (key.getObjectFormat().equals("JPG")) {
                    circleThumb = ImageUtility.createCircleThumb(controller.getImageThumbnail(key.getFileUri()));
                } else {
                    circleThumb = ImageUtility.createCircleThumbForDualfish(controller.getVideoThumbnail(key.getFileUri()));
                }

                // When no thumbnail can be made, the item is deleted on the camera and reported as
                // an illegal file, so GetThumbTask drops it from the list.
                if (circleThumb == null) {
                    Log.d(TAG, "saveThumb() circleThumb is null");
                    controller.delete(key.getFileUri());
                    result = GetImageCommandResult.FAIL_ILLEGAL_FILE;
                } else {
                    File storage = new File(Environment.getExternalStorageDirectory().getPath());

                    // Free space is compared against the bitmap's in-memory byte count, not the
                    // PNG size.
                    if (circleThumb.getByteCount() > storage.getFreeSpace()) {
                        result = GetImageCommandResult.FAIL_STORE_FULL;
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        circleThumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] bytes = baos.toByteArray();

                        // Written as a private app file named after the camera thumbnail name;
                        // getThumb reads it back by the same name.
                        FileOutputStream thumbFile = openFileOutput(cameraThumbFileName, Context.MODE_PRIVATE);
                        try {
                            thumbFile.write(bytes);
                            thumbFile.flush();
                        } finally {
                            thumbFile.close();
                        }

                        // Links the entry to an earlier transfer. Records returned by a like query
                        // on image_filepath with the file name minus its extension, and with the
                        // same serial number, lend their local image path and app thumbnail name
                        // to key before it is saved.
                        List<Photo> photos = dbAdapter.like("image_filepath", FileUtil.getRemoveExtentionForFileName(key.getFileName()));

                        if (photos != null) {
                            for (Photo photo : photos) {
                                if (key.getSerialNumber().equals(photo.getSerialNumber())) {
                                    key.setImageFilePath(photo.getImageFilePath());
                                    key.setAppThumbFileName(photo.getAppThumbFileName());
                                }
                            }
                        }

                        dbAdapter.save(key);

                        result = GetImageCommandResult.SUCCESS;
                    }
                }
            } else {
                result = GetImageCommandResult.FAIL_ILLEGAL_FILE;
            }
        } catch (IOException e) {
            Log.d(TAG, "Theta connection error", e);
            deleteFile(cameraThumbFileName);
            throw e;
        } catch (ThetaException e) {
            Log.d(TAG, "Theta connection error", e);
            throw e;
        }
        return result;
    }

    /**
     * Loads the cached PNG that saveThumb wrote into the app's private files directory.
     */
    @Override
    protected Drawable getThumb(final Photo photo) {
        String cameraThumbFileName = photo.getCameraThumbFileName();

        File cameraThumbPath = getFileStreamPath(cameraThumbFileName);
        return Drawable.createFromPath(cameraThumbPath.getAbsolutePath());
    }

    /**
     * Each time the screen returns, a background check finishes the activity if the camera is no
     * longer connected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new CheckNeedCloseCameraActivityTask().execute();
    }

    /**
     * Loads the camera listing behind a non-cancelable progress dialog and returns the thumbnails
     * grouped for the list view. It returns null on connection failures, and onPostExecute then
     * closes the activity.
     */
    protected class GetThumbTask extends AsyncTask<Void, Integer, Map<String, List<Photo>>> {

        CircleProgressDialogFragment cpDialog = new CircleProgressDialogFragment();

        @Override
        protected void onPreExecute() {
            cpDialog = new CircleProgressDialogFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            cpDialog.show(ft, "ProgressDialog");
            cpDialog.setCancelable(false);
            // The list view and both tab lists are emptied first, so a refresh starts from
            // nothing.
            ViewGroup parent = (ViewGroup) findViewById(R.id.thumb_linear_layout);
            parent.removeAllViews();
            // initialize
            thumbsNotTransferred = new ArrayList<Photo>();
            thumbsAlreadyTransferred = new ArrayList<Photo>();
        }

        @Override
        protected Map<String, List<Photo>> doInBackground(Void... params) {
            List<Photo> allPhotos = new ArrayList<Photo>();
            try {
                ThetaController controller = ThetaController.getInstance(getApplicationContext());
                InfoResponseBody info = controller.getInfo();
                String serialNumber = info.getSerialNumber();
                String deviceModel = info.getModel();

                int position = 0;
                int progress = 0;
                int totalEntries;

                // Pages through the listing 100 entries at a time, starting each request at
                // position. With 250 entries, position goes to 100, 200 and then 250, and the loop
                // ends when it equals totalEntries.
                String continuationToken = null;
                do {
                    ListAllResponseBody body = controller.listAll(
                            100, continuationToken, true, "all", position);

                    continuationToken = body.getResults().getContinuationToken();
                    totalEntries = body.getResults().getTotalEntries();
                    // The maximum progress is recomputed from each page's totalEntries; see
                    // getGettingThumbMaxProgress.
                    cpDialog.setMaxProgress(getGettingThumbMaxProgress(totalEntries));

                    List<Photo> photoList = new ArrayList<Photo>();
                    for (Entry entry : body.getResults().getEntries()) {
                        photoList.add(entryToPhoto(entry, deviceModel, serialNumber));
                    }

                    List<Photo> ignoredThumbList = new ArrayList<>();
                    for (Photo thumbKey : photoList) {
                        // Progress counts entries across all pages, one step per entry, taken
                        // before that entry's thumbnail is fetched.
                        publishProgress(++progress);
                        try {
                            GetImageCommandResult result = saveThumb(thumbKey);

                            // Illegal files are removed from the page after the loop. A full store
                            // shows the no-space dialog and ends this page only; the outer loop
                            // then goes on to the next page.
                            if(result == GetImageCommandResult.FAIL_ILLEGAL_FILE) {
                                ignoredThumbList.add(thumbKey);
                            } else if (result == GetImageCommandResult.FAIL_STORE_FULL) {
                                CameraAlbumActivity.this.showNoFreeSpaceDialog();
                                break;
                            }

                            // A record whose local file no longer exists has its local paths
                            // cleared through clearObject.
                            String imageFilePath = thumbKey.getImageFilePath();
                            if(imageFilePath != null && !FileUtil.checkFileExists(getApplicationContext(), imageFilePath)) {
                                clearObject(thumbKey);
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "GetThumbTask : ", e);
                            closeIllegalConnection();
                            failMessageToast.show();
                            return null;
                        } catch (ThetaException e) {
                            Log.d(TAG, "GetThumbTask : ", e);
                            // When the masked status matches, that entry is deleted on the camera
                            // and skipped, and loading continues. Status 1020 ends the task with
                            // the failure toast. Any other status closes the connection and shows
                            // the busy toast.
                            if ((e.getStatus() & 0x03f7) == 1015) {
                                Log.d(TAG, "corrupted file error : " + thumbKey.getFileUri());
                                deleteObject(thumbKey);
                                ignoredThumbList.add(thumbKey);
                            } else if (e.getStatus() == 1020) {
                                failMessageToast.show();
                                return null;
                            } else {
                                closeIllegalConnection();
                                deviceBusyToast.show();
                                return null;
                            }
                        }
                    }
                    // position advances by the full page size, including ignored entries, so the
                    // next request starts after this page. Ignored entries are removed only from
                    // what is kept.
                    position = position + photoList.size();
                    photoList.removeAll(ignoredThumbList);
                    allPhotos.addAll(photoList);
                } while (position != totalEntries);
            } catch (ThetaException e) {
                 Log.d(TAG, "GetThumbTask : ", e);

                // Status 1002 from the listing leads to a capture-mode check. In a video capture
                // mode the busy toast is shown and the task returns without closing the
                // connection. Every other outcome closes the connection. In all cases the task
                // returns null.
                if (1002 == e.getStatus()) {
                    try {
                        ThetaController controller = ThetaController.getInstance(getApplicationContext());
                        String captureMode = controller.getOptions(new OptionNames().captureMode()).getCaptureMode();

                        if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(captureMode)) {
                            deviceBusyToast.show();
                            return null;
                        }
                    } catch (ThetaException e1) {
                        Log.d(TAG, "GetThumbTask : ", e1);
                        failMessageToast.show();
                    } catch (ThetaIOException e1) {
                        Log.d(TAG, "GetThumbTask : ", e1);
                        failedToConnectToast.show();
                    }
                }

                closeIllegalConnection();
                return null;
            } catch (ThetaIOException e) {
                Log.d(TAG, "GetThumbTask : ", e);
                failedToConnectToast.show();
                closeIllegalConnection();
                return null;
            }

            // The photos are sorted before they are categorized. After that, only the first 200 of
            // each tab list get their thumbnail drawable loaded here.
            Collections.sort(allPhotos);
            categorizeThumbList(allPhotos);
            setThumbToRecentPhotos(thumbsNotTransferred);
            setThumbToRecentPhotos(thumbsAlreadyTransferred);
            return groupThumbsByCaptureDate(getLoadedThumbList());
        }

        /**
         * Create the thumbnail from drawable of the first 200 photos.
         */
        private void setThumbToRecentPhotos(List<Photo> photos) {
            // Counts loaded thumbnails and returns on reaching the 201st photo. The same cap of
            // 200 appears in getGettingThumbMaxProgress.
            int loadedThumbCount = 0;

            for (Photo photo : photos) {
                if (loadedThumbCount < 200) {
                    photo.setThumb(getThumb(photo));
                    loadedThumbCount++;
                } else {
                    return;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            cpDialog.setProgress(values[0]);
        }

        /**
         * null means the failure was already reported by a toast, so the activity closes.
         * Otherwise the list is built and the menu refreshed. The dialog is dismissed allowing
         * state loss because the activity may already be finishing.
         */
        @Override
        protected void onPostExecute(Map<String, List<Photo>> thumbs) {
            if (thumbs == null) {
                CameraAlbumActivity.this.finish();
            } else {
                makeThumbListView(thumbs);
                CameraAlbumActivity.this.invalidateOptionsMenu();
            }
            cpDialog.dismissAllowingStateLoss();
        }

        /**
         * Maps one listing entry to a Photo. JPG and MP4 entries get a camera thumbnail name made
         * of camera_thumbs_, the serial number and the file name, with MP4 replaced by JPG for
         * videos. For example, serial S and name R1.MP4 give camera_thumbs_SR1.JPG. Every other
         * format becomes DIR and gets no file or thumbnail name.
         */
        private Photo entryToPhoto(Entry entry, String deviceModel, String serialNumber) {
            Photo photo = new Photo();
            photo.setFileUri(entry.getUri());
            photo.setDeviceModel(deviceModel);
            photo.setSerialNumber(serialNumber);

            photo.setObjectCompressedSize(entry.getSize());
            photo.setCaptureDate(entry.getDateTime());
            photo.setWidth(entry.getWidth());

            if (entry.getFileFormat().equals("JPG")) {
                photo.setObjectFormat("JPG");
                photo.setFileName(entry.getName());
                photo.setCameraThumbFileName("camera_thumbs_" + serialNumber + entry.getName());
            } else if (entry.getFileFormat().equals("MP4")) {
                photo.setObjectFormat("MP4");
                photo.setVideoFileName(entry.getName());
                photo.setFileName(entry.getName());
                String replaceName = entry.getName().replace("MP4", "JPG");
                photo.setCameraThumbFileName("camera_thumbs_" + serialNumber + replaceName);

                if (entry.getRecordTime() != null) {
                    photo.setVideoPlayTime(entry.getRecordTime());
                }
            } else {
                photo.setObjectFormat("DIR");
            }
            return photo;
        }
    }

    /**
     * Finishes the activity when getCaptureMode, run off the main thread, returns notConnected.
     */
    private class CheckNeedCloseCameraActivityTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            String captureMode = getCaptureMode();
            boolean needReturnAlbumActiviy = "notConnected".equals(captureMode);
            return needReturnAlbumActiviy;
        }

        @Override
        protected void onPostExecute(Boolean needReturnAlbumActiviy) {
            if (true == needReturnAlbumActiviy) {
                CameraAlbumActivity.this.finish();
            }
        }
    }

    /**
     * Opens an already transferred item once external-storage write permission is granted. Videos
     * open in MovieSphereViewActivity from the renderer's current sight; photos open in
     * CameraSphereViewActivity.
     */
    private class startCameraSphereTask extends AsyncTask<Void, Void, Void> {
        private Photo thumb;

        private startCameraSphereTask(Photo thumb) {
            this.thumb = thumb;
        }

        @TargetApi(23)
        @Override
        protected void onPreExecute() {
            // checkSelfPermission and requestPermissions are API 23 methods, hence @TargetApi(23).
            // Request code 3 is matched in onRequestPermissionsResult, which counts the latch
            // down.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                countDownLatch = new CountDownLatch(1);
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        3);
            }
        }

        @TargetApi(23)
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Waits for the permission answer only in the same not-granted case that armed the
                // latch, then checks the permission again before opening the viewer.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    countDownLatch.await();
                }

                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (thumb.getObjectFormat().equals("MP4")) {
                        SightPosition pos = renderer.getSight();
                        MovieSphereViewActivity.startView(CameraAlbumActivity.this, thumb.getVideoFileName(), pos, null);

                        GoogleAnalyticsTracking.track(CameraAlbumActivity.this.getApplicationContext(), "uiAction",
                                "view_movie_from_assets", "success");
                    } else {
                        CameraSphereViewActivity.startView(CameraAlbumActivity.this, thumb.getImageFilePath());

                        GoogleAnalyticsTracking.track(CameraAlbumActivity.this.getApplicationContext(), "uiAction",
                                "view_photo_from_assets", "success");
                    }
                } else {
                    checkPermission.show();
                }
            } catch (InterruptedException ignored) {
            }
            return null;
        }
    }

    /**
     * Downloads one camera item, converting a video first when asked, and saves it under a new
     * local path. It records the item in the database and moves its Photo to the transferred list.
     * The outcome is a Result code that onPostExecute reads: 0 success (the viewer opens), 1
     * cancelled, 2 device busy, 3 connection failed (the activity closes), 4 corrupted file, 5
     * save failed and 6 no free space.
     */
    private class GetImageTask extends AsyncTask<Void, Float, Result> {
        private Photo thumb;
        private TopBottomCorrection correction = TopBottomCorrection.APPLY;
        private ImageView imageView;
        private ThumbnailFrameLayout thumbFrame;
        private CircleProgressBar circleProgressBar;
        private TransferType convertType;
        private String fileUri;
        /**
         * The progress bar is shared between conversion and download: conversion fills it up to
         * progressOffset, and the download fills the rest.
         */
        private int progressOffset = 0;
        private Float totalProgress = 0f;
        private long totalLength = 0;
        private long recieveLength = 0;
        /**
         * Read when the task is created. When this preference is true, a successful transfer
         * deletes the item on the camera instead of adding it to the transferred list.
         */
        SharedPreferences sharedPreferences = getSharedPreferences("RICOH_THETA", 0);
        boolean isMove = sharedPreferences.getBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", false);

        private GetImageTask(Photo thumb, ImageView imageView, CircleProgressBar circleProgressBar,
                             ThumbnailFrameLayout thumbFrame, TransferType convertType,
                             TopBottomCorrection correction) {
            this.thumb = thumb;
            this.imageView = imageView;
            this.thumbFrame = thumbFrame;
            this.circleProgressBar = circleProgressBar;
            this.convertType = convertType;
            this.fileUri = thumb.getFileUri();
            this.correction = correction;
        }

        /**
         * Enters the transfer phase and dims the thumbnail before any work starts. Without write
         * permission it requests it with code 2 and arms countDownLatch for doInBackground to wait
         * on.
         */
        @TargetApi(23)
        @Override
        protected void onPreExecute() {
            imageView.setAlpha(0.5f);
            circleProgressBar.setProsessing(true);
            changePhaseTo(Phase.TRANSFERRING);

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                countDownLatch = new CountDownLatch(1);
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }

        @TargetApi(23)
        @Override
        protected Result doInBackground(Void... params) {
            Result gettingImage = new Result(0);

            // A free local path is chosen from the item's own object path before any data arrives.
            // The listener's output file and all cleanup use this path.
            final String imageFilePath = FileUtil.generateAvailableFilePath(thumb.generateObjectFilePath(), 0);
            try {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    countDownLatch.await();
                }

                // isTransferCancel may already be set by a denied permission. The task then ends
                // as cancelled without contacting the camera.
                if (isTransferCancel) {
                    gettingImage = new Result(1);
                } else {
                    ThetaController controller = ThetaController.getInstance(getApplicationContext());
                    final ThetaController thetaController = controller;

                    // Conversion progress runs from 0 to 1 and fills the first half of the bar:
                    // 0.6 gives totalProgress 30 and progressOffset 30. A cancel request stops
                    // both the conversion and the transfer.
                    ConvertProgressingListener convertListener = new ConvertProgressingListener() {
                        @Override
                        public void onConvert(float progress) {
                            if (isTransferCancel) {
                                try {
                                    thetaController.cancelConvert();
                                    thetaController.cancelTransfer(fileUri);
                                    return;
                                } catch (ThetaException | ThetaIOException e) {
                                    failedToConnectToast.show();
                                    CameraAlbumActivity.this.finish();
                                }
                            }
                            totalProgress = 100 * progress / 2;
                            progressOffset = totalProgress.intValue();
                            publishProgress(totalProgress);
                        }
                    };

                    // The listener callbacks write their outcome into this Result object.
                    // doInBackground returns it unless a catch branch replaces gettingImage.
                    final Result result = gettingImage;
                    DataReceivingListener dataReceivedListener = new DataReceivingListener() {
                        // The output file is opened when the listener is created. An exception
                        // from opening it propagates to doInBackground, where a
                        // FileNotFoundException becomes Result 5.
                        FileOutputStream output = prepareToSavePhoto(imageFilePath);

                        @Override
                        public void onStart(long length) {
                            totalLength = length;
                        }

                        @Override
                        public void onDataReceive(byte[] data) {
                            try {
                                if (isTransferCancel) {
                                    thetaController.cancelTransfer(fileUri);
                                    output.close();
                                } else {
                                    output.write(data);
                                    recieveLength = recieveLength + (long) data.length;
                                    // The download fills what conversion left. With an offset of
                                    // 30, receiving half the bytes gives 0.5 × 70 + 30 = 65.
                                    // Without conversion the offset is 0 and the bar follows the
                                    // byte count.
                                    totalProgress = ((float) recieveLength / totalLength * (100 - progressOffset)) + progressOffset;
                                    publishProgress(totalProgress);
                                }
                            } catch (IOException e) {
                                // A write failure cancels the transfer, sets Result 5 and closes
                                // the file.
                                Log.d("TransferImageTask", "onDataReceive", e);
                                thetaController.cancelTransfer(fileUri);
                                result.setResult(5);
                                try {
                                    output.close();
                                } catch (IOException e2) {
                                    output = null;
                                }
                            }
                        }

                        // Completes a successful download. For videos, a poster frame is made from
                        // the downloaded file and stored as the image path, while the video path
                        // goes to videoFileName. If that fails, both files are removed and Result
                        // 5 is set.
                        @Override
                        public void onComplete() {
                            result.setResult(0);
                            publishProgress(100f);
                            Photo newPhoto = new Photo();
                            newPhoto.init(thumb);

                            try {
                                output.flush();
                                output.close();

                                if (newPhoto.getObjectFormat().equals("JPG")) {
                                    newPhoto.setImageFilePath(imageFilePath);
                                } else if (newPhoto.getObjectFormat().equals("MP4")) {
                                    final String posterFrameFileName = createMoviePosterFrameFileName(newPhoto);
                                    try {
                                        createMoviePosterFrame(imageFilePath, posterFrameFileName);

                                        newPhoto.setVideoPlayTime(calcMovieRecordedTimesBySecond(imageFilePath));
                                        newPhoto.setVideoFileName(imageFilePath);
                                        newPhoto.setImageFilePath(posterFrameFileName);
                                    } catch (IOException | PosterFrameCreator.PosterFrameCreatingFailedException e) {
                                        Log.d("GetImageTask", "failed to create movie file", e);

                                        new File(imageFilePath).delete();
                                        deleteFile(posterFrameFileName);

                                        result.setResult(5);
                                        return;
                                    }
                                }
                                // The app thumbnail reuses the cached camera thumbnail name. The
                                // recorded size is the length announced in onStart.
                                newPhoto.setAppThumbFileName(newPhoto.getCameraThumbFileName());
                                newPhoto.setObjectCompressedSize(totalLength);
                                DBAdapter dbAdapter = new DBAdapter(CameraAlbumActivity.this);
                                dbAdapter.save(newPhoto);

                                // Copies the new paths into the Photo object the tab lists already
                                // hold, so the grid refers to the transferred file.
                                thumb.init(newPhoto);

                                FileUtil.updateExternalMedia(getApplicationContext(), imageFilePath);
                                thumbsNotTransferred.remove(thumb);

                                // With the move preference set, the item is deleted on the camera.
                                // deleteObject then finds the saved record with its image path and
                                // keeps it, clearing only the camera thumbnail.
                                if (isMove == true) {
                                    deleteObject(thumb);
                                } else {
                                    thumbsAlreadyTransferred.add(thumb);
                                }
                                reStartLittlePlanetService();
                                // keep the 'already transferred' tab sorted
                                Collections.sort(thumbsAlreadyTransferred);
                            } catch (IOException e) {
                                // On a save failure the partial file is removed, with a relative
                                // path resolved against the private files directory. For videos
                                // the poster frame file is removed too.
                                File imageFile = new File(imageFilePath);
                                if (imageFile != null && !imageFile.isAbsolute()) {
                                    imageFile = getFileStreamPath(imageFilePath);
                                }
                                if (imageFile != null) {
                                    imageFile.delete();
                                }
                                if (newPhoto.getVideoFileName() != null) {
                                    deleteFile(newPhoto.getImageFilePath());
                                }
                                result.setResult(5);
                            } catch (ThetaException | ThetaIOException e) {
                                result.setResult(3);
                            } finally {
                                output = null;
                            }
                        }

                        // A cancelled transfer reports Result 1 only when the user asked for the
                        // cancel. The partial file is removed whether or not it was asked for.
                        @Override
                        public void onCancelled() {
                            Log.d("TransferImageTask", "onCancelled : " + isTransferCancel);
                            if (isTransferCancel) {
                                result.setResult(1);
                            }
                            try {
                                if (output != null) {
                                    output.close();
                                }
                            } catch (IOException e2) {
                                output = null;
                            } finally {
                                File file = new File(imageFilePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }

                        // Maps download errors to results. Status 1007 gives busy; 1002 gives busy
                        // when the camera is in a video capture mode; every other listed case,
                        // including a failed mode check, gives a connection failure. The partial
                        // file is then removed.
                        @Override
                        public void onException(Exception e) {
                            Log.d("TransferImageTask", "onException", e);
                            if (e instanceof ThetaException) {
                                if (1007 == ((ThetaException) e).getStatus()) {
                                    result.setResult(2);
                                } else if (1002 == ((ThetaException) e).getStatus()) {
                                    try {
                                        ThetaController controller = ThetaController.getInstance(getApplicationContext());
                                        String captureMode = controller.getOptions(new OptionNames().captureMode()).getCaptureMode();

                                        if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(captureMode)) {
                                            result.setResult(2);
                                        }
                                    } catch (ThetaException | ThetaIOException e2) {
                                        result.setResult(3);
                                    }
                                } else {
                                    result.setResult(3);
                                }
                            } else {
                                result.setResult(3);
                            }

                            try {
                                if (output != null) {
                                    output.close();
                                }
                            } catch (IOException e2) {
                                output = null;
                            } finally {
                                File file = new File(imageFilePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    };

                    // Photos download directly. Videos either download as stored or are first
                    // converted by the camera to a 2K or 4K format, and the converted file is
                    // downloaded. fileUri is switched to the converted file so cancel requests
                    // target it.
                    if (thumb.getObjectFormat().equals("JPG")) {
                        controller.getImage(thumb.getFileUri(), dataReceivedListener);
                    } else if (thumb.getObjectFormat().equals("MP4")) {
                        switch (convertType) {
                            case NO_CONVERT:
                                controller.getVideo(thumb.getFileUri(), dataReceivedListener);
                                break;
                            case CONVERT_2K: {
                                ConvertVideoFormats format = ConvertVideoFormats.create2kFormats(thumb.getFileUri(), correction);
                                try {
                                    fileUri = controller.convertVideoFile(format, convertListener, thumb.getVideoPlayTime());
                                    controller.getVideo(fileUri, dataReceivedListener);
                                } catch (ThetaException e) {
                                    // Status 1002 gives busy and 1019 gives cancelled. For 1006
                                    // the task downloads fileUri, which still holds the original
                                    // item's URI because the assignment never took place. Other
                                    // statuses go on to the outer handler.
                                    if (e.getStatus() == 1002) {
                                        gettingImage = new Result(2);
                                    } else if (e.getStatus() == 1019) {
                                        gettingImage = new Result(1);
                                    } else if (e.getStatus() == 1006) {
                                        controller.getVideo(fileUri, dataReceivedListener);
                                    } else {
                                        throw e;
                                    }
                                }
                            }
                            break;
                            case CONVERT_4K: {
                                ConvertVideoFormats format = ConvertVideoFormats.create4kFormats(thumb.getFileUri(), correction);
                                try {
                                    fileUri = controller.convertVideoFile(format, convertListener, thumb.getVideoPlayTime());
                                    controller.getVideo(fileUri, dataReceivedListener);
                                } catch (ThetaException e) {
                                    if (e.getStatus() == 1002) {
                                        gettingImage = new Result(2);
                                    } else if (e.getStatus() == 1019) {
                                        gettingImage = new Result(1);
                                    } else if (e.getStatus() == 1006) {
                                        controller.getVideo(fileUri, dataReceivedListener);
                                    } else {
                                        throw e;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            } catch (ThetaException e) {
                // Statuses 1007 and 1002 report a busy camera and 1008 reports no free space. Any
                // other status closes the connection.
                Log.d("GetImageTask", "failed to get image object", e);
                if (1007 == e.getStatus()) {
                    gettingImage = new Result(2);
                } else if (1002 == e.getStatus()) {
                    gettingImage = new Result(2);
                } else if (1008 == e.getStatus()) {
                    gettingImage = new Result(6);
                } else {
                    closeIllegalConnection();
                }
            } catch (FileNotFoundException e) {
                Log.d("GetImageTask", "failed to get image object", e);
                gettingImage = new Result(5);
            } catch (ThetaIOException e) {
                Log.d("GetImageTask", "failed to get image object", e);
                gettingImage = new Result(3);
            } catch (InterruptedException ignored) {
                gettingImage = new Result(3);
            }
            return gettingImage;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // Runs on the main thread. It shows the percentage text above the frame's other
            // children and moves the circular bar to the whole-number part.
            TextView percentText = (TextView) thumbFrame.findViewById(R.id.load_percent_text);
            String percent = floatToPercent(values[0]);
            percentText.setText(percent);
            percentText.bringToFront();
            circleProgressBar.setProgress(values[0].intValue());
            circleProgressBar.invalidate();
        }

        /**
         * Closes any cancel dialogs and reports the result. In every case it then resets the
         * thumbnail's progress display, returns to browsing and clears isTransferCancel, so the
         * next transfer starts uncancelled.
         */
        @Override
        protected void onPostExecute(Result gettingImage) {
            try {
                if (cancelTransferDialog != null) {
                    cancelTransferDialog.closeDialog();
                }
                if (cancelWaitingProgress != null) {
                    cancelWaitingProgress.dismissAllowingStateLoss();
                    cancelWaitingProgress = null;
                }
                if (gettingImage.getResult() == 4) {
                    // corrupted file: drop its thumb and redraw the list
                    Toast.makeText(getApplicationContext(), getString(R.string.text_corrupted_file), Toast.LENGTH_LONG).show();
                    thumbsNotTransferred.remove(thumb);
                    List<Photo> thumbs = getLoadedThumbList();
                    Map<String, List<Photo>> thumbMap = groupThumbsByCaptureDate(thumbs);
                    makeThumbListView(thumbMap);
                } else if (gettingImage.getResult() == 3) {
                    failedToConnectToast.show();
                    CameraAlbumActivity.this.finish();
                } else if (gettingImage.getResult() == 2) {
                    deviceBusyToast.show();
                } else if (gettingImage.getResult() == 5) {
                    failSaveImage.show();
                } else if (gettingImage.getResult() == 1) {
                    List<Photo> thumbs = getLoadedThumbList();
                    Map<String, List<Photo>> thumbMap = groupThumbsByCaptureDate(thumbs);
                    makeThumbListView(thumbMap);
                } else if (gettingImage.getResult() == 0) {
                    // On success the grid is rebuilt from the updated lists, and the item opens in
                    // the matching viewer.
                    List<Photo> thumbs = getLoadedThumbList();
                    Map<String, List<Photo>> thumbMap = groupThumbsByCaptureDate(thumbs);
                    makeThumbListView(thumbMap);

                    if (thumb.getObjectFormat().equals("MP4")) {
                        SightPosition pos = renderer.getSight();
                        MovieSphereViewActivity.startView(CameraAlbumActivity.this, thumb.getVideoFileName(), pos, null);

                        GoogleAnalyticsTracking.track(CameraAlbumActivity.this.getApplicationContext(), "uiAction",
                                "play_movie_from_download", "success");
                    } else {
                        CameraSphereViewActivity.startView(CameraAlbumActivity.this, thumb.getImageFilePath());

                        GoogleAnalyticsTracking.track(CameraAlbumActivity.this.getApplicationContext(), "uiAction",
                                "view_photo_from_download", "success");
                    }
                } else if (gettingImage.getResult() == 6) {
                    noFreeSpaceToast.show();
                }
            } finally {
                circleProgressBar.setProgress(0);
                TextView percentText = (TextView) thumbFrame.findViewById(R.id.load_percent_text);
                percentText.setText("");
                circleProgressBar.invalidate();
                circleProgressBar.setProsessing(false);
                imageView.setAlpha(1f);
                untouchable = false;
                changePhaseTo(Phase.BROWSING);
                isTransferCancel = false;
            }
        }
    }

    /**
     * Upper bound for the refresh dialog: every listing entry plus the thumbnails that
     * setThumbToRecentPhotos loads, capped at 200 per list. With 250 not transferred, 30
     * transferred and 120 entries, the maximum is 200 + 120 + 30 = 350.
     */
    @Override
    protected int getGettingThumbMaxProgress(int allPhotoSize) {
        return Math.min(thumbsNotTransferred.size(), 200)
                + allPhotoSize
                + Math.min(thumbsAlreadyTransferred.size(), 200);
    }

    /**
     * Appends a source suffix to every label tracked from this screen; for example, the label
     * execution becomes execution from camera_album_list.
     */
    @Override
    void makeAnalysticTrackAddInvoker(Context context, String category, String action, String label) {
        label = label + " from camera_album_list";
        GoogleAnalyticsTracking.track(context, category, action, label);
    }

    /**
     * Clears the local file references of an item whose local file is gone. Photos lose their
     * image path, and videos lose both the video name and the poster-frame path. The app thumbnail
     * name is cleared in both cases. GetThumbTask calls this while loading.
     */
    @Override
    protected void clearObject(Photo thumb) throws IOException, ThetaException, ThetaIOException {
        if (thumb.getObjectFormat().equals("JPG")) {
            thumb.setImageFilePath(null);
        } else {
            thumb.setVideoFileName(null);

            String imageFilePath = thumb.getImageFilePath();
            if (imageFilePath != null) {
                File file = getFileStreamPath(imageFilePath);
                if (!file.exists()) {
                    deleteFile(imageFilePath);
                }
                thumb.setImageFilePath(null);
            }
        }

        String littlePlanetFilePath = thumb.getAppThumbFileName();
        if (littlePlanetFilePath != null) {
            File file = getFileStreamPath(littlePlanetFilePath);
            if (!file.exists()) {
                deleteFile(littlePlanetFilePath);
            }
            thumb.setAppThumbFileName(null);
        }
    }
}
