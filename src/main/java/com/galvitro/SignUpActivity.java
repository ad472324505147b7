/*
 * Lets a user who logged in through Twitter or Facebook pick an account name and sign up. The
 * static startView overloads open the screen at once when the app is in the foreground, or park
 * the launch in onActivityStartListener for later; both copy the caller's extras and add the
 * provider token. onCreate checks those extras, prefills the name and shows a confirmation dialog,
 * and onCreateOptionsMenu wires the complete button to AsyncSignUpTask. That task calls
 * ThetaApiConnector.signUp off the UI thread. On success it hands the redirect target to
 * AsyncGetAccessTokenTask, and on failure it shows a toast. The "loginWithSNS" extra picks the
 * provider, and any value other than FACEBOOK is handled as Twitter.
 */
package com.galvitro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galvitro.api.ThetaApiConnector;
import com.galvitro.api.ThetaApiException;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import twitter4j.auth.AccessToken;

public class SignUpActivity extends LoginActivity {
    /* constants */

    /**
     * Intent extra名 TwitterのAccessToken
     */
    private static final String EXTRA_NAME_TWITTER_ACCESS_TOKEN = "twitterAccessToken";

    /**
     * Keys for the Facebook token and user name, which the Facebook startSignUpView puts into the
     * launch intent and onCreate reads back.
     */
    private static final String EXTRA_NAME_FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
    private static final String EXTRA_NAME_FACEBOOK_USER_NAME = "facebookUserName";

    /* member */
    protected ToggleButton btnComplete;

    /**
     * Keeps the complete button enabled only while the account name is non-empty. For a first
     * character typed into an empty field, beforeTextChanged sees "" and disables it, then
     * afterTextChanged sees "a" and enables it, so the later call decides. btnComplete is looked
     * up in onCreateOptionsMenu, not in onCreate.
     */
    private TextWatcher watchHandler = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (s.toString().equals("")) {
                btnComplete.setEnabled(false);
            } else {
                btnComplete.setEnabled(true);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().equals("")) {
                btnComplete.setEnabled(false);
            } else {
                btnComplete.setEnabled(true);
            }
        }
    };

    /* base super method */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A null or non-Facebook value takes the Twitter branch, which needs both the token and
        // the screen name; a screen missing its required extras finishes before any layout is set.
        LoginSns sns = (LoginSns) intent.getSerializableExtra("loginWithSNS");
        if (LoginSns.FACEBOOK.equals(sns)) {
            if (intent.getExtras().get(EXTRA_NAME_FACEBOOK_ACCESS_TOKEN) == null) {
                finish();
                return;
            }

        } else {
            if (intent.getExtras().get(EXTRA_NAME_TWITTER_ACCESS_TOKEN) == null ||
                    intent.getExtras().get("INTENT_KEY_SCREEN_NAME") == null) {
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_sign_up);

        /* account name setup */
        final EditText editText = (EditText) findViewById(R.id.account_name);
        String accountName = null;
        if (LoginSns.FACEBOOK.equals(sns)) {
            accountName = intent.getStringExtra(EXTRA_NAME_FACEBOOK_USER_NAME);
        }else {
            accountName = intent.getStringExtra("INTENT_KEY_NAME");
        }
        // A missing name becomes an empty string, so setText always gets a non-null value.
        if (accountName == null) {
            accountName = "";
        }
        editText.setText(accountName);

        /* show confirm dialog */
        CreateAccountConfirmDialog confirmDialog = new CreateAccountConfirmDialog();
        // The confirmation dialog is shown on each onCreate that passes the extras check.
        confirmDialog.show(getFragmentManager(), null);

        // The watcher is attached after setText, so the prefilled name does not fire it.
        editText.addTextChangedListener(watchHandler);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * A public static nested class, so the fragment manager can recreate it. The dialog reaches
     * the views through its activity.
     */
    @SuppressLint("ValidFragment")
    public static class CreateAccountConfirmDialog extends ThetaDialogFragment {
        /**
         * Builds a one-button dialog. Its continue button posts the focus request through a
         * Handler so that it runs after the click has been handled, moving focus to the account
         * name field.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setMessage(R.string.title_create_account_confirm);
            builder.setPositiveButton(R.string.continuation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().findViewById(R.id.account_name).requestFocus();
                        }
                    });
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final EditText editText = (EditText) findViewById(R.id.account_name);

        /* set submit listener */
        btnComplete = (ToggleButton) findViewById(R.id.btn_complete);
        // The provider is read from the intent again at click time, and the matching
        // AsyncSignUpTask constructor is chosen so the right signUp overload runs.
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getIntent();
                LoginSns sns = (LoginSns) intent.getSerializableExtra("loginWithSNS");

                String name = editText.getText().toString();

                if (LoginSns.FACEBOOK.equals(sns)) {
                    String facebookAccessToken = intent.getStringExtra(EXTRA_NAME_FACEBOOK_ACCESS_TOKEN);
                    (new AsyncSignUpTask(facebookAccessToken, name)).execute();

                } else {
                    // startSignUpView stores the Twitter token as an AccessToken object, so it is
                    // cast back rather than read as a string.
                    AccessToken twitterAcessToken = (AccessToken) getIntent().getExtras().get(EXTRA_NAME_TWITTER_ACCESS_TOKEN);
                    (new AsyncSignUpTask(twitterAcessToken, name)).execute();
                }
            }
        });
        return true;
    }

    /* signup task */
    private class AsyncSignUpTask extends AsyncTask<Void, Void, Boolean> {
        private AccessToken twitterAccessToken = null;
        private String facebookAccessToken = null;
        private String accountName = null;
        SimpleProgressDialogFragment dialog;
        private LoginSns sns = null;
        /**
         * Starts at HTTP_CREATED (201) and changes only when signUp throws, so a successful run
         * passes "201" to AsyncGetAccessTokenTask.
         */
        private int apiStatus = HttpURLConnection.HTTP_CREATED;

        public AsyncSignUpTask(String facebookAccessToken, String accountName) {
            super();
            this.facebookAccessToken = facebookAccessToken;
            this.accountName = accountName;
            // Each constructor fixes sns, which doInBackground uses to pick the signUp overload
            // and onPostExecute uses to pick the redirect handling.
            this.sns = LoginSns.FACEBOOK;
        }

        public AsyncSignUpTask(AccessToken twitterAccessToken, String accountName) {
            super();
            this.twitterAccessToken = twitterAccessToken;
            this.accountName = accountName;
            this.sns = LoginSns.TWITTER;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is up while the
            // request runs.
            this.dialog = new SimpleProgressDialogFragment();
            dialog.show(SignUpActivity.this.getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (LoginSns.FACEBOOK.equals(sns)) {
                    ThetaApiConnector.signUp(facebookAccessToken, accountName);
                } else {
                    ThetaApiConnector.signUp(twitterAccessToken, accountName);
                }
            } catch (ThetaApiException e) {
                // A failed request keeps its HTTP status in apiStatus, logs the status and error
                // code, and returns false so onPostExecute shows the failure toast.
                apiStatus = e.getStatus();
                Log.e("SignUpActivity", "error occurred when signup.");
                Log.e("SignUpActivity", e.getStatus() + " : " + e.getCode());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // dismissAllowingStateLoss avoids an exception when the activity state has already
            // been saved; the null checks skip dismissal when no dialog is showing.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }

            if (result) {
                Intent intent = getIntent();
                if (LoginSns.FACEBOOK.equals(sns)) {
                    String redirectPath = intent.getStringExtra("redirectPath");
                    // The Facebook branch passes the caller's redirect path and parameters on
                    // unchanged.
                    Map<String, String> redirectParams = (HashMap<String, String>) intent.getSerializableExtra("redirectParams");
                    new AsyncGetAccessTokenTask(String.valueOf(apiStatus), redirectPath, redirectParams, accountName, facebookAccessToken).execute();

                } else {
                    String twitterScreenName = intent.getStringExtra("INTENT_KEY_SCREEN_NAME");
                    String twitterName = intent.getStringExtra("INTENT_KEY_NAME");
                    String activityPath = intent.getStringExtra("INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN");
                    Map<String, String> redirectParameters = new HashMap<String, String>();
                    // Only an activity path starting with the app scheme plus "://sphere" gets
                    // redirectTo=post and the image file name; any other path is sent with an
                    // empty parameter map.
                    if (activityPath.startsWith(getScheme() + "://sphere")) {
                        redirectParameters.put("redirectTo", "post");
                        redirectParameters.put("SPHERE_IMAGE_FILENAME", intent.getStringExtra("EXTRA_NAME_IMAGE_FILE_NAME"));

                    }
                    new AsyncGetAccessTokenTask(String.valueOf(apiStatus), activityPath, redirectParameters, twitterScreenName, twitterName, twitterAccessToken).execute();

                }

            } else {
                // On failure the screen stays open, so the user can press the button again.
                Toast.makeText(SignUpActivity.this, R.string.text_failed_to_sign_up, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Twitterのアクセストークンを用いてサインアップを行うアクティビティを表示します.
     *
     * @param activity    表示契機となったアクティビティ
     * @param accessToken TwitterのAccessToken
     */
    public static void startView(final Activity activity, final AccessToken accessToken, final Intent intent) {
        // When the app is in the background, the launch is stored in the shared static
        // onActivityStartListener and runs when that listener is invoked; a second call before
        // then replaces the first pending launch.
        if (isApplicationForeground(activity)) {
            startSignUpView(activity, accessToken, intent);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startSignUpView(activity, accessToken, intent);
                }
            };
        }
    }

    /**
     * Facebook counterpart of the overload above; it carries the user name as well.
     */
    public static void startView(final Activity activity, final String accessToken, final String userName, final Intent intent) {
        if (isApplicationForeground(activity)) {
            startSignUpView(activity, accessToken, userName, intent);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startSignUpView(activity, accessToken, userName, intent);
                }
            };
        }
    }

    /**
     * Twitterのアクセストークンを用いて, サインアップを行うアクティビティを表示します.
     *
     * @param activity    表示契機となったアクティビティ
     * @param accessToken TwitterのAccessToken
     */
    private static void startSignUpView(Activity activity, AccessToken accessToken, Intent intent) {
        // Copies every extra of the given intent first, then puts the token, so the token wins
        // over a same-named extra in the source; the flags reuse an existing sign-up screen in the
        // task.
        Intent i = new Intent(activity, SignUpActivity.class);
        i.putExtras(intent);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_NAME_TWITTER_ACCESS_TOKEN, accessToken);
        activity.startActivity(i);
    }

    /**
     * Facebookのアクセストークンを用いて, サインアップを行うアクティビティを表示します.
     *
     * @param activity    表示契機となったアクティビティ
     * @param accessToken FacebookのAccessToken
     * @param userName    Facebookのユーザー名
     * @param intent      引き継ぐextraを持つIntent
     */
    private static void startSignUpView(Activity activity, String accessToken, String userName, Intent intent) {
        Intent i = new Intent(activity, SignUpActivity.class);
        i.putExtras(intent);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_NAME_FACEBOOK_ACCESS_TOKEN, accessToken);
        // onCreate reads this name back to prefill the account field.
        i.putExtra(EXTRA_NAME_FACEBOOK_USER_NAME, userName);
        activity.startActivity(i);
    }
}
