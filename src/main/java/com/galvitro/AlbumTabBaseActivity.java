/*
 * Base activity for the album tabs. On every resume it marks the device-image tab as current and
 * the other three tab items as inactive. The back key either returns a selecting subclass to
 * browsing through changePhaseTo or finishes the activity, unless a transfer is running. It also
 * provides helpers that read the camera's capture mode, group photos by formatted capture date and
 * update the title with a transfer count from any thread. The static flags are shared by every
 * instance of every subclass, and onKeyDown reads selectMode and isTransfer to decide what back
 * does.
 */
package com.galvitro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.entity.Photo;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.view.ThetaDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A class handling user operations for albums.
 */
public abstract class AlbumTabBaseActivity extends ThetaBaseActivity {

    /**
     * Phase of this Activity
     *
     */
    protected enum Phase {
        BROWSING, // Default phase
        SELECTING, // Mode for users to select files
        TRANSFERRING; // Phase of executing a transfer
    }

    /**
     * Mode indicating that no camera is connected
     *
     */
    protected static final String NOT_CONNECTED = "notConnected";

    /**
     * Flag for selection
     */
    protected static boolean selectMode = false;

    /**
     * Flag indicating if file transfer is in progress
     */
    protected static boolean isTransfer = false;


    /**
     * Static like the other flags, so its value is shared by all subclass instances and outlives
     * any single activity.
     */
    protected static boolean isTransferCancel = false;

    /**
     * Looked up right after super.onCreate, so it is found only if a content view containing
     * R.id.tab_bar is already set by then; otherwise findViewById leaves it null.
     */
    protected LinearLayout tab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tab = (LinearLayout) findViewById(R.id.tab_bar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the highlighting is restored when the user comes back from
        // another screen.
        resetTabIcon();
    }

    @Override
    protected void resetTabIcon() {

        //THETAフォト
        ImageView nav_device_image_img_view = (ImageView) findViewById(R.id.imageView_nav_device_image);
        TextView nav_device_image_txt_view = (TextView) findViewById(R.id.textView_nav_device_image);
        // Each icon/label pair is updated only when both views exist, so a layout without that tab
        // item is skipped instead of failing.
        if (nav_device_image_img_view != null && nav_device_image_txt_view != null) {
            nav_device_image_img_view.setImageResource(R.drawable.tab_device_image_current);
            nav_device_image_txt_view.setTextColor(getResources().getColor(R.color.nav_bar_text_color_active));
        }

        //スマホ写真
        ImageView nav_camera_image_img_view = (ImageView) findViewById(R.id.imageView_nav_camera_image);
        TextView nav_camera_image_txt_view= (TextView) findViewById(R.id.textView_nav_camera_image);
        if (nav_camera_image_img_view != null && nav_camera_image_txt_view != null) {
            nav_camera_image_img_view.setImageResource(R.drawable.tab_camera_image_normal);
            nav_camera_image_txt_view.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }

        //THETA360
        ImageView nav_theta360_img_view = (ImageView) findViewById(R.id.imageView_nav_theta360);
        TextView nav_theta360_txt_view= (TextView) findViewById(R.id.textView_nav_theta360);
        if (nav_theta360_img_view != null && nav_theta360_txt_view != null) {
            nav_theta360_img_view.setImageResource(R.drawable.tab_theta360_normal);
            nav_theta360_txt_view.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }

        //設定
        ImageView nav_setting_img_view = (ImageView) findViewById(R.id.imageView_nav_setting);
        TextView nav_setting_txt_view= (TextView) findViewById(R.id.textView_nav_setting);
        if (nav_setting_img_view != null && nav_setting_txt_view != null) {
            nav_setting_img_view.setImageResource(R.drawable.tab_setting_normal);
            nav_setting_txt_view.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
        }
    }

    // Override these functions to control the phase
    // ---------------------------------------------------------------------------------------------

    /**
     * A method for changing phase
     * @param phase A new phase to change
     */
    abstract void changePhaseTo(Phase phase);

    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in selection mode leaves the activity open and returns to browsing. Otherwise the
        // activity finishes, except while isTransfer is set, when back is ignored.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (selectMode) {
                    changePhaseTo(Phase.BROWSING);
                } else {
                    if (!isTransfer) {
                        finish();
                    }
                }
                break;
            default:
        }
        // super.onKeyDown is never called, so the base class's key handling, including its back
        // handling, is skipped. Returning false reports every key as not consumed.
        return false;
    }

    /**
     * Reads the captureMode option from the camera. "_liveStreaming" and any ThetaException or
     * ThetaIOException all become NOT_CONNECTED, so callers test for a single value. Only
     * ThetaException is logged.
     */
    protected String getCaptureMode() {
        ThetaController thetaController;
        String mode;
        try {
            thetaController = ThetaController.getInstance(this
                    .getApplicationContext());
            Options options = thetaController
                    .getOptions(new OptionNames().captureMode());
            mode = options.getCaptureMode();
            if (mode.equals("_liveStreaming")) {
                mode = NOT_CONNECTED;
            }
        } catch (ThetaException e) {
            Log.e(String.valueOf(e.getStatus()), e.getMessage(), e);
            mode = NOT_CONNECTED;
        } catch (ThetaIOException e) {
            mode = NOT_CONNECTED;
        }
        return mode;
    }

    /**
     * Groups the specified thumbnails by creation date.
     *
     * @param thumbs Thumbnails
     *               グルーピングする写真リスト
     * @return 写真リスト
     */
    protected Map<String, List<Photo>> groupThumbsByCaptureDate(List<Photo> thumbs) {
        // The pattern comes from resources and uses the default locale, so the group keys are the
        // strings that pattern produces. Two photos share a group exactly when their formatted
        // strings are equal.
        SimpleDateFormat locarizedDateFormat = new SimpleDateFormat(
                getResources().getString(R.string.locarized_date_pattern), Locale.getDefault());

        // LinkedHashMap keeps the groups in order of first appearance. For example, photos
        // formatted as A, B, A give keys A then B, and A's list holds the first and third photo in
        // input order. An empty input returns an empty map.
        Map<String, List<Photo>> thumbsMapGroupedByDay = new LinkedHashMap<String, List<Photo>>();

        for (Photo thumb : thumbs) {
            String locarizedCaptureDate = thumb.getLocarizedCaptureDate(locarizedDateFormat);

            // The first photo for a key creates that key's list. Later photos with the same key
            // are appended to the list already stored.
            if (thumbsMapGroupedByDay.get(locarizedCaptureDate) == null) {
                List<Photo> dailyThumbs = new ArrayList<Photo>();
                dailyThumbs.add(thumb);
                thumbsMapGroupedByDay.put(locarizedCaptureDate, dailyThumbs);
            } else {
                List<Photo> dailyThumbs = thumbsMapGroupedByDay.get(locarizedCaptureDate);
                dailyThumbs.add(thumb);
            }
        }
        return thumbsMapGroupedByDay;
    }


    /**
     * The parameter is final so the anonymous Runnable can capture it.
     */
    protected void changeTitleTransferCount(final int transferCount) {
        // Posting to the UI thread lets worker threads, such as a running transfer, call this
        // method, because setTitle must run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count is put into the transfer_count resource's format specifier. For
                // example, 3 turns the pattern into a title showing 3.
                setTitle(String.format(getString(R.string.transfer_count), transferCount));
            }
        });
    }

    /**
     * This class is a Dialog for select file type to filter Gallery.
     *
     */
    public static class SelectFileTypeDialog extends ThetaDialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));

            // The array order defines the click index: 0 is photo and 1 is movie. Change the array
            // and the switch below together.
            String[] selectArray = new String[]{getString(R.string.text_photo), getString(R.string.text_movie)};
            // The activity is captured when the dialog is built, and the click listener uses that
            // instance.
            final Activity albumActivity = getActivity();

            builder.setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.text_select_file_type_dialog_title)
                    .setItems(selectArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The index maps to the MIME type passed to
                            // SelectGalleryContentActivity.startView: photos use "image/jpeg" and
                            // movies use "video/mp4". Any other index does nothing.
                            switch(which) {
                                case 0: // Photo
                                    SelectGalleryContentActivity.startView(albumActivity, "image/jpeg");
                                    break;
                                case 1: // Movie
                                    SelectGalleryContentActivity.startView(albumActivity, "video/mp4");
                                    break;
                            }
                        }
                    });
            return builder.create();
        }
    }

}
