/*
 * Settings screen that shows whether two sharing accounts are linked (the row_theta_com row and
 * Twitter) and lets the user link or unlink them. drawView runs on every resume and after each
 * dialog action, reading the current login state to rebind each row's status text and click
 * action. A linked row opens a confirmation dialog fragment. An unlinked row first calls
 * switchNetworkToGeneralNetworkIfConnectedOsc and opens the login screen only from its onSuccess.
 * The dialog fragments cast their host to ShareSettingActivity, clear the stored settings and call
 * drawView again so the rows reflect the change.
 */
package com.galvitro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.galvitro.entity.Facebook;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.util.NetworkSwitcher;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.settingrow.SettingRow;

/**
 * ShareSettingActivity.
 *
 */
public class ShareSettingActivity extends SettingTabBaseActivity {
    /**
     * Appended to getScheme() and "://" to form the return address handed to the login screen.
     */
    public static final String ACTIVITY_PATH = "setting/share";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the layout already exists when the
        // base class's onCreate runs.
        setContentView(R.layout.activity_share_setting);
        super.onCreate(savedInstanceState);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on each resume makes the rows reflect logins completed in the screens this
        // activity launched.
        drawView();
    }

    /**
     * Draw view.
     */
    protected void drawView() {
        // Each branch replaces the row's click listener, so repeated drawView calls never leave a
        // stale action attached.
        SettingRow rowTheta360 = (SettingRow) findViewById(R.id.row_theta_com);
        rowTheta360.setIcon(R.drawable.appicon_theta360);
        if (isLoggedIn()) {
            // The account name comes from a private preferences file. If the key is absent it is
            // null, and that null is passed straight to setStatus.
            SharedPreferences preferences =
                    getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
            String accountName =
                    preferences.getString("SHARED_PREFERENCE_KEY_ACCOUNT_NAME", null);
            rowTheta360.setStatus(accountName);
            rowTheta360.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogoutDialog logoutDialog = new LogoutDialog();
                    logoutDialog.show(getFragmentManager(), null);
                }
            });
        } else {
            rowTheta360.setStatus(getString(R.string.text_share_status_off));
            rowTheta360.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login screen opens only after the network switch reports success. If the
                    // switch does not succeed, nothing is launched.
                    switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                        @Override
                        public void onSuccess() {
                            LoginStartActivity.startView(ShareSettingActivity.this, getScheme() + "://"
                                    + ACTIVITY_PATH, null);
                        }
                    });

                }
            });
        }

        SettingRow rowTwitter = (SettingRow) findViewById(R.id.row_twitter);
        rowTwitter.setIcon(R.drawable.appicon_tw);
        if (isTwitterLogin()) {
            // The status shows the stored screen name with an "@" prefix.
            String screenName = "@" + getTwitterScreenName();
            rowTwitter.setStatus(screenName);
            rowTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TwitterShareOffDialog twitterShareOffDialog = new TwitterShareOffDialog();
                    twitterShareOffDialog.show(getFragmentManager(), null);
                }
            });
        } else {
            rowTwitter.setStatus(getString(R.string.text_share_status_off));
            rowTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                        @Override
                        public void onSuccess() {
                            TwitterActivity.startView(ShareSettingActivity.this, "setting/share", null);

                        }
                    });
                }
            });
        }
        // When the account was created from a Twitter account, the Twitter row is disabled. Its
        // status and listener are still bound above.
        if (isThetaAccountCreatedByTwitterAccount()) {
            rowTwitter.setSettingEnabled(false);
        } else {
            rowTwitter.setSettingEnabled(true);
        }
    }


    /**
     * On success the profile name is saved as the logged-in state and the rows are redrawn. Cancel
     * and error both show the same failure toast, and only the error is logged.
     */
    private void loginToFacebook() {
        Facebook.loginToFacebook(this, new Facebook.OnLoginListener() {
            @Override
            public void onSuccess(LoginResult loginResult, Profile profile) {
                Facebook.saveAsLogin(ShareSettingActivity.this, profile.getName());
                drawView();
            }

            @Override
            public void onCancel() {
                failedToShareSNSToast.show();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(this.getClass().getSimpleName(), error.getMessage());
                failedToShareSNSToast.show();
            }
        });
    }

    /**
     * Start ShareSettingActivity.
     *
     * @param activity Activity
     */
    public static void startView(final Activity activity) {
        // If the app is in the foreground the screen opens now. Otherwise launching is deferred
        // through the shared static onActivityStartListener. Only one deferred launch is kept, so
        // a later call replaces an earlier pending one.
        if (isApplicationForeground(activity)) {
            startShareSettingView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startShareSettingView(activity);
                }
            };
        }
    }

    private static void startShareSettingView(Activity activity) {
        Intent intent = new Intent(activity, ShareSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * TwitterShareOffDialog.
     *
     */
    public static class TwitterShareOffDialog extends ThetaDialogFragment {

        /**
         * The confirmation clears the stored Twitter share setting, redraws, and then turns
         * Twitter posting off. Cancel only dismisses.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                            R.style.ThetaDialog));
            builder.setMessage(R.string.text_choose_twitter_share_off);
            builder.setPositiveButton(R.string.text_share_status_clear,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The host activity must be a ShareSettingActivity, or this cast
                            // throws.
                            ShareSettingActivity activity =
                                    (ShareSettingActivity) getActivity();
                            activity.clearTwitterShareSetting();
                            activity.drawView();
                            activity.setTwitterPost(false);
                        }
                    }
            );
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // nothing to do.
                        }
                    }
            );
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * FacebookShareOffDialog.
     *
     */
    public static class FacebookShareOffDialog extends ThetaDialogFragment {

        /**
         * Same flow as the Twitter dialog, except that the Facebook session is logged out before
         * the stored setting is cleared.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                            R.style.ThetaDialog));
            builder.setMessage(R.string.text_choose_facebook_share_off);
            builder.setPositiveButton(R.string.text_share_status_clear,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ShareSettingActivity activity =
                                    (ShareSettingActivity) getActivity();
                            Facebook.logout();
                            activity.clearFacebookShareSetting();
                            activity.drawView();
                            activity.setFacebookPost(false);
                        }
                    }
            );
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // nothing to do.
                        }
                    }
            );
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * LogoutDialog.
     *
     */
    public static class LogoutDialog extends ThetaDialogFragment {
        /**
         * The logout confirmation clears the access token, then the Facebook, Twitter and privacy
         * settings, and redraws so every row shows the off state.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                            R.style.ThetaDialog));
            builder.setMessage(R.string.text_logout_confirm_dialog);
            builder.setPositiveButton(R.string.title_logout, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ShareSettingActivity activity = (ShareSettingActivity) getActivity();
                    activity.saveAccessToken(null);
                    // Clear setting for facebook
                    if (activity.isShareSettingsOfFacebookLogedin()) {
                        // The Facebook session is logged out only when the stored share setting
                        // says it is logged in. The stored Facebook setting is cleared either way.
                        Facebook.logout();
                    }
                    activity.clearFacebookShareSetting();
                    activity.clearTwitterShareSetting();
                    activity.clearPrivacySetting();
                    activity.drawView();
                }
            });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // nothing to do.
                        }
                    }
            );
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }
}
