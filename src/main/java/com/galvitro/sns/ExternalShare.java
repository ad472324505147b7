package com.galvitro.sns;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.galvitro.R;
import com.galvitro.ShareActivity;
import com.galvitro.view.IconListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class ExternalShare {

    /**
     * Package names matched against resolved activities to decide which apps appear in the lists.
     */
    private static final String COM_GOOGLE_ANDROID_YOUTUBE = "com.google.android.youtube";
    private static final String COM_FACEBOOK_KATANA = "com.facebook.katana";

    /**
     * Private so the class is used only through its static members.
     */
    private ExternalShare() {
    }

    /**
     * Create a new instance of {@link DialogFragment}.
     *
     * @param listener returned with a {@link ComponentName} that has been clicked by user. Do nothing when user clicked cancel.
     * @return a new instance of {@link DialogFragment}.
     */
    public static DialogFragment createFacebookDialogFragment(final OnChooseListener listener) {
        FacebookDialogFragment fragment = new FacebookDialogFragment();
        // The listener goes into a plain field rather than the arguments bundle, so it exists only
        // on this fragment instance.
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Base of the share dialogs. Their listeners cannot be saved, so a dialog that the system
     * re-creates (rotation, process restore) closes instead of showing without them.
     */
    public abstract static class ListenerDialogFragment extends DialogFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                dismissAllowingStateLoss();
            }
        }
    }

    public static class FacebookDialogFragment extends ListenerDialogFragment {
        private OnChooseListener listener;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return createFacebookDialog(getActivity(), listener);
        }
    }

    public static Dialog createFacebookDialog(final Activity activity, final OnChooseListener listener) {
        final ComponentName recordComponentName = new ComponentName(activity.getPackageName(), ShareActivity.class.getName());

        // Holds only activities from the Facebook package, so the list is empty when that app is
        // absent or does not accept shared video.
        final List<Item> items = createFacebookItems(activity);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.share_movie);
        dialog.setAdapter(new IconListAdapter(activity, items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                // Dismisses before calling back; the position indexes the same list the adapter
                // shows, so the row and component always match.
                dialog.dismiss();
                final ComponentName componentName = items.get(item).getComponent();
                if (listener != null) {
                    listener.onChoose(componentName);
                }
            }
        });

        return dialog.create();
    }

    public static DialogFragment createAlertFileSizeDialogFragment(final Context context, final OnCancelListener listener) {
        AlertFileSizeDialogFragment fragment = new AlertFileSizeDialogFragment();
        // The context serves the shared preferences and the activity builds and inflates the
        // dialog, so the two may be different objects.
        fragment.context = context;
        fragment.listener = listener;
        return fragment;
    }

    public static class AlertFileSizeDialogFragment extends ListenerDialogFragment {
        private Context context;
        private OnCancelListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return createAlertFileSizeDialog(context, getActivity(), listener);
        }
    }

    public static Dialog createAlertFileSizeDialog(final Context context, final Activity activity, final OnCancelListener listener) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View content = inflater.inflate(R.layout.dialog_alert_file_size, null);
        dialog.setView(content);

        dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // File name and key must match wherever the warning's visibility is read; only a
                // ticked box writes the flag, and commit stores it synchronously before the
                // listener runs.
                SharedPreferences shared = context.getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);

                CheckBox checkBox = (CheckBox) content.findViewById(R.id.do_not_show_alert_again_checkbox);
                if(checkBox.isChecked()) {
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putBoolean("SHARED_PREFERENCE_KEY_DO_NOT_SHOW_ALERT_FILE_SIZE_DIALOG", true);
                    editor.commit();
                }
                if (listener!=null) {
                    // The OK button ends the dialog through the listener's onCancel, passing this
                    // dialog interface.
                    listener.onCancel(dialogInterface);
                }
            }
        });

        return dialog.create();
    }

    /**
     * Create a new instance of {@link DialogFragment}.
     *
     * @param listener returned with a {@link ComponentName} that has been clicked by user. {@code null} is set when user selected the "others" item. Do nothing when user clicked cancel.
     * @return a new instance of {@link DialogFragment}.
     */
    public static DialogFragment createChooseDialogFragment(final OnChooseListener listener) {
        ChooseDialogFragment fragment = new ChooseDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    public static class ChooseDialogFragment extends ListenerDialogFragment {
        private OnChooseListener listener;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return createDialog(getActivity(), listener);
        }
    }

    private static Dialog createDialog(final Activity activity, final OnChooseListener listener) {
        final ComponentName recordComponentName = new ComponentName(activity.getPackageName(), ShareActivity.class.getName());

        // The list ends with the "others" entry, whose null component reaches onChoose as null.
        final List<Item> items = createItems(activity);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.share_movie);
        dialog.setAdapter(new IconListAdapter(activity, items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                dialog.dismiss();
                final ComponentName componentName = items.get(item).getComponent();
                if (listener != null) {
                    listener.onChoose(componentName);
                }
            }
        });

        return dialog.create();
    }

    /**
     * True once any activity that accepts shared video belongs to the Facebook package; the loop
     * keeps scanning, but the result cannot turn false again.
     */
    public static boolean isFacebookEnabled(final Context context) {
        final PackageManager pm = context.getPackageManager();
        final List<String> recommend = new ArrayList<>();
        recommend.add(COM_FACEBOOK_KATANA);

        boolean isEnabled = false;
        for (final ResolveInfo info : getIntentActivities(pm)) {
            if (recommend.contains(info.activityInfo.packageName)) {
                isEnabled = true;
            }
        }

        return isEnabled;
    }



    private static List<Item> createFacebookItems(final Context context) {
        final PackageManager pm = context.getPackageManager();

        // The TreeSet orders items by label through Item.compareTo; two activities with the same
        // label count as equal, so only the first added is kept.
        final SortedSet<Item> suggestions = new TreeSet<>();
        final List<String> recommend = new ArrayList<>();
        recommend.add(COM_FACEBOOK_KATANA);

        for (final ResolveInfo info : getIntentActivities(pm)) {
            if (recommend.contains(info.activityInfo.packageName)) {
                final Item sns = new Item(info.loadIcon(pm), info.loadLabel(pm).toString(), new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                suggestions.add(sns);
            }
        }

        // Copied into a list so the click handler can index rows by position.
        final List<Item> items = new ArrayList<>(suggestions);

        return items;
    }


    private static List<Item> createItems(final Context context) {
        final PackageManager pm = context.getPackageManager();

        final SortedSet<Item> suggestions = new TreeSet<>();
        final List<String> recommend = new ArrayList<>();
        recommend.add(COM_GOOGLE_ANDROID_YOUTUBE);
        for (final ResolveInfo info : getIntentActivities(pm)) {
            if (recommend.contains(info.activityInfo.packageName)) {
                final Item sns = new Item(info.loadIcon(pm), info.loadLabel(pm).toString(), new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                suggestions.add(sns);
            }
        }

        // This Facebook entry is not a resolved activity: it is always added and targets this
        // app's ShareActivity, whether or not the Facebook app is installed.
        final Drawable facebookIcon = context.getResources().getDrawable(R.drawable.fb_f_logo_blue_114);
        suggestions.add(new Item(facebookIcon, context.getString(R.string.text_facebook), new ComponentName(context.getPackageName(), ShareActivity.class.getName())));

        final List<Item> items = new ArrayList<>(suggestions);

        // Appended after sorting, so "others" is always the last row whatever its label; its icon
        // and component are null.
        items.add(new Item(null, context.getString(R.string.others), null));

        return items;
    }

    private static List<ResolveInfo> getIntentActivities(final PackageManager pm) {
        // Both item builders and isFacebookEnabled use this query, so an app appears only if it
        // declares it can receive a shared video.
        final Intent condition = new Intent(Intent.ACTION_SEND);
        condition.setType("video/*");

        return pm.queryIntentActivities(condition, 0);
    }

    /**
     * The callback received when the component is selected by user.
     */
    public interface OnChooseListener {
        /**
         * Null means the user picked the "others" row of the choose dialog.
         */
        void onChoose(@Nullable final ComponentName componentName);
    }

    /**
     * The callback received when the file size alert is closed by user.
     */
    public interface OnCancelListener {
        void onCancel(@Nullable final DialogInterface dialogInterface);
    }
}
