/*
 * Runs a Facebook or Twitter login and then trades the SNS credential for a server access token. A
 * VIEW intent from startViewLogin picks the SNS: Facebook logs in directly, and Twitter runs
 * TwitterActivity's authentication task, whose result comes back through ACTION_LOGIN_COMPLETE
 * with a twitter4j token. Both paths end in AsyncGetAccessTokenTask, which posts the credential
 * and stores the account name. On success it redirects to redirectPath with status and params as
 * extras, and it sends unregistered users to SignUpActivity. Starts and redirects wait in the
 * static onActivityStartListener while the app is not in the foreground.
 */
package com.galvitro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.galvitro.api.ThetaApiConnector;
import com.galvitro.api.ThetaApiException;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.view.SimpleProgressDialogFragment;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import twitter4j.auth.AccessToken;

public class LoginActivity extends ThetaBaseActivity {

    public static final String ACTIVITY_PATH = "login";

    public static final String EXTRA_NAME_API_STATUS = "apiStatus";
    public static final String EXTRA_NAME_LOGIN_RESULT = "loginResult";

    public static final String LOGIN_RESULT_OK = "ok";

    protected static final String EXTRA_NAME_REDIRECT_PATH = "redirectPath";
    protected static final String EXTRA_NAME_REDIRECT_PARAMS = "redirectParams";
    protected static final String EXTRA_NAME_LOGIN_WITH_SNS = "loginWithSNS";

    public static final String CALLED_FROM_LOGIN = "login";

    private ThetaApplication app;

    /**
     * The toast is static so both the login callbacks and the task can show it. It is rebuilt with
     * the application context whenever makeToast runs.
     */
    private static Toast failedToLoginToast;

    @SuppressLint("ShowToast")
    @Override
    protected void makeToast() {
        super.makeToast();

        failedToLoginToast = Toast.makeText(getApplicationContext(), getString(R.string.text_failed_to_login), Toast.LENGTH_LONG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ThetaApplication) getApplication();

        Intent callIntent = getIntent();
        final String action = callIntent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {

            // A missing extra or any value other than FACEBOOK, including null, falls through to
            // the Twitter branch.
            LoginSns loginSns = (LoginSns) callIntent.getSerializableExtra(EXTRA_NAME_LOGIN_WITH_SNS);

            if (LoginSns.FACEBOOK.equals(loginSns)) {
                final SimpleProgressDialogFragment dialog = new SimpleProgressDialogFragment();
                dialog.show(getFragmentManager(), "SimpleProgressDialog");

                final String redirectPath = callIntent.getStringExtra(EXTRA_NAME_REDIRECT_PATH);
                // This map is null when startViewLogin received null params; redirectLoginActivity
                // skips null maps.
                final Map<String, String> redirectParams = (HashMap<String, String>) callIntent.getSerializableExtra(EXTRA_NAME_REDIRECT_PARAMS);

                com.galvitro.entity.Facebook.loginToFacebook(this, new com.galvitro.entity.Facebook.OnLoginListener() {
                    @Override
                    public void onSuccess(LoginResult loginResult, Profile profile) {
                        String token = loginResult.getAccessToken().getToken();
                        String userName = profile.getName();
                        com.galvitro.entity.Facebook.saveAsLogin(LoginActivity.this, userName);

                        // The status starts as "200" (String.valueOf(HTTP_OK)), and the task
                        // replaces it only if the API call throws. The dialog that is already
                        // showing is handed over, so onPreExecute does not open a second one.
                        AsyncGetAccessTokenTask task = new AsyncGetAccessTokenTask(String.valueOf(HttpURLConnection.HTTP_OK), redirectPath, redirectParams, userName, token);
                        task.setDialog(dialog);
                        task.execute();
                    }
                    @Override
                    public void onCancel() {
                        backToPreviousScreen();
                    }
                    @Override
                    public void onError(FacebookException e) {
                        failedToLoginToast.show();
                        backToPreviousScreen();
                    }

                    // Dismisses the dialog only when one is actually showing, using the state-loss
                    // variant so the dismissal does not fail if the activity state was already
                    // saved. The screen then closes either way.
                    private void backToPreviousScreen() {
                        if (dialog != null && dialog.getDialog() != null) {
                            dialog.dismissAllowingStateLoss();
                        }
                        finish();
                    }
                });

            } else {

                final String redirectPath = callIntent.getStringExtra(EXTRA_NAME_REDIRECT_PATH);

                // The image file name is read from redirectPath's query; it is null when the path
                // has no SPHERE_IMAGE_FILENAME parameter.
                Uri uri = Uri.parse(redirectPath);
                final String sphereImgFileName = uri.getQueryParameter("SPHERE_IMAGE_FILENAME");

                TwitterActivity.TwitterAuthenticationAsyncTask task = new TwitterActivity.TwitterAuthenticationAsyncTask(LoginActivity.this, CALLED_FROM_LOGIN, sphereImgFileName, new TwitterActivity.TwitterAuthenticationAsyncTaskManager() {
                    @Override
                    public boolean isWithPersist() {
                        return false;
                    }

                    @Override
                    public String getAfterLoingActivityPath() {
                        return redirectPath;
                    }

                    @Override
                    public void onComplete(String url) {
                        // The URL reported by the Twitter task is opened as a new VIEW intent, and
                        // this screen closes.
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        finish();
                    }
                    @Override
                    public void onFailToShare() {
                        failedToLoginToast.show();
                        finish();
                    }
                });
                task.execute();
            }

        } else if ("ACTION_LOGIN_COMPLETE".equals(action)) {

            // This is the return path of the Twitter flow. The token and the account names come in
            // as extras, and without a token the screen simply closes.
            AccessToken accessToken = (AccessToken) callIntent.getSerializableExtra("INTENT_KEY_ACCESS_TOKEN");
            if (accessToken != null) {
                String twitterScreenName = callIntent.getStringExtra("INTENT_KEY_SCREEN_NAME");
                String twitterAccountName = callIntent.getStringExtra("INTENT_KEY_NAME");
                String activityPathAfterLogin = callIntent.getStringExtra("INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN");

                Map<String, String> redirectParams = new HashMap<String, String>();
                // For example, when the stored path begins with getScheme() + "://sphere", the
                // redirect gets redirectTo=post plus the image file name taken from
                // EXTRA_NAME_IMAGE_FILE_NAME. Any other path redirects with an empty map.
                if (activityPathAfterLogin.startsWith(getScheme() + "://" + "sphere")) {
                    redirectParams.put("redirectTo", "post");
                    redirectParams.put("SPHERE_IMAGE_FILENAME", callIntent.getStringExtra("EXTRA_NAME_IMAGE_FILE_NAME"));
                }

                // This is the Twitter constructor, with the same "200" starting status as the
                // Facebook path.
                new AsyncGetAccessTokenTask(String.valueOf(HttpURLConnection.HTTP_OK), activityPathAfterLogin, redirectParams, twitterScreenName, twitterAccountName, accessToken).execute();

            } else {
                // error occurred
                Log.e("LoginActivity", "error occurred when access token is nothing.");
                finish();
            }
        }
    }

    /**
     * Redirects immediately in the foreground. Otherwise the arguments are captured in final
     * copies for the listener, replacing any start already pending there.
     */
    private void redirect(String status, String loginResult, String redirectPath, Map<String, String> redirectParams) {
        if (isApplicationForeground(this)) {
            redirectLoginActivity(status, loginResult, redirectPath, redirectParams);
        } else {

            final String apiStatus = status;
            final String loginResultStatus = loginResult;
            final String path = redirectPath;
            final Map<String, String> params = redirectParams;
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    redirectLoginActivity(apiStatus, loginResultStatus, path, params);
                }
            };
        }
    }

    private void redirectLoginActivity(String status, String loginResult, String redirectPath, Map<String, String> redirectParams) {

        // The redirect path becomes the intent's URI, so whichever activity handles that URI
        // receives the login outcome. SINGLE_TOP with CLEAR_TOP reuses an existing instance
        // instead of stacking a new one.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectPath));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("calledFrom", CALLED_FROM_LOGIN);
        intent.putExtra(EXTRA_NAME_API_STATUS, status);
        intent.putExtra(EXTRA_NAME_LOGIN_RESULT, loginResult);
        // Each param becomes a string extra under its own key, next to calledFrom, apiStatus and
        // loginResult. A param with one of those names would overwrite it.
        if (redirectParams != null) {
            for (String key : redirectParams.keySet()) {
                Log.d("LoginActivity",  key + " = " + redirectParams.get(key));
                intent.putExtra(key, redirectParams.get(key));
            }
        }
        startActivity(intent);
        // The application's user session is set to null after the redirect starts and before this
        // screen finishes.
        app.setUserSession(null);

        finish();

    }

    /**
     * SUCCESS means the server returned a token, NOT_REGISTERED means it returned null, and FAILED
     * means the call threw ThetaApiException.
     */
    public enum GetAccessTokenResult {
        SUCCESS, NOT_REGISTERED, FAILED
    }

    /**
     * Each instance serves one login. The constructor used sets sns, and only that SNS's
     * credential fields are filled; the others stay null.
     */
    protected class AsyncGetAccessTokenTask extends AsyncTask<Void, Void, GetAccessTokenResult> {

        /**
         * This holds the caller's status until an exception replaces it with the error status. It
         * reaches the redirect as apiStatus.
         */
        private String status = null;
        private String errorCode;
        private LoginSns sns;
        private com.galvitro.api.entity.AccessToken accessToken = null;

        private String twitterScreenName;
        private String twitterName;
        private AccessToken twitterAccessToken;

        private String facebookUserName;
        private String facebookAccessToken;

        private String redirectPath;
        private Map<String, String> redirectParams;

        SimpleProgressDialogFragment dialog;

        public AsyncGetAccessTokenTask(String status, String redirectPath, Map<String, String> redirectParams, String facebookUserName, String facebookAccessToken) {
            this.status = status;
            this.redirectPath = redirectPath;
            this.redirectParams = redirectParams;
            this.facebookUserName = facebookUserName;
            this.facebookAccessToken = facebookAccessToken;
            this.sns = LoginSns.FACEBOOK;
        }

        public AsyncGetAccessTokenTask(String status, String redirectPath, Map<String, String> redirectParams, String twitterScreenName, String twitterName, AccessToken twitterAccessToken) {
            this.status = status;
            this.redirectPath = redirectPath;
            this.redirectParams = redirectParams;
            this.twitterAccessToken = twitterAccessToken;
            this.twitterScreenName = twitterScreenName;
            this.twitterName = twitterName;
            this.sns = LoginSns.TWITTER;
        }

        public void setDialog(final SimpleProgressDialogFragment dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            // A dialog is created only when none was handed over through setDialog, which the
            // Twitter path never calls.
            if (dialog == null) {
                dialog = new SimpleProgressDialogFragment();
                dialog.show(getFragmentManager(), "SimpleProgressDialog");
            }
        }
        @Override
        protected GetAccessTokenResult doInBackground(Void... params) {

            SharedPreferences pref = getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);

            // The default is FAILED. An sns that matches neither branch leaves accessToken null,
            // which gives NOT_REGISTERED.
            GetAccessTokenResult result = GetAccessTokenResult.FAILED;
            try {
                if (LoginSns.FACEBOOK.equals(sns)) {
                    this.accessToken = ThetaApiConnector.postAccessToken(facebookAccessToken);
                } else if (LoginSns.TWITTER.equals(sns)) {
                    this.accessToken = ThetaApiConnector.postAccessToken(twitterAccessToken);
                }
                if (accessToken != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("SHARED_PREFERENCE_KEY_ACCOUNT_NAME", accessToken.getUserName());
                    // commit writes synchronously on this background thread, so the account name
                    // is stored before onPostExecute runs.
                    editor.commit(); // 即時反映

                    result = GetAccessTokenResult.SUCCESS;
                } else {
                    Log.d("LoginActivity", "Not registered users.");
                    result = GetAccessTokenResult.NOT_REGISTERED;
                }
            } catch (ThetaApiException e) {
                // The numeric error status is kept as text; for example, 401 becomes "401" and is
                // passed to redirect in place of "200".
                this.status = String.valueOf(e.getStatus());
                this.errorCode = e.getCode();
                result = GetAccessTokenResult.FAILED;
                Log.d("LoginActivity", "error occurred when get access token.");
                Log.d("LoginActivity", status + " : " + errorCode, e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(GetAccessTokenResult result) {

            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }

            if (GetAccessTokenResult.NOT_REGISTERED == result) {

                // Twitter sign-up receives the twitter4j token, while Facebook sign-up receives
                // the token string and the user name. Both also receive this activity's original
                // intent, so the redirect extras travel on.
                if (LoginSns.TWITTER.equals(sns)) {
                    Intent callIntent = LoginActivity.this.getIntent();
                    SignUpActivity.startView(LoginActivity.this, twitterAccessToken, callIntent);
                    this.redirectPath = "setting/share";
                } else {
                    Intent callIntent = LoginActivity.this.getIntent();
                    SignUpActivity.startView(LoginActivity.this, facebookAccessToken, facebookUserName, callIntent);
                }

                LoginActivity.this.finish();

            } else if (GetAccessTokenResult.SUCCESS == result) {

                // Success saves the server token and records which SNS was used; Twitter also
                // stores its share settings. The redirect then carries LOGIN_RESULT_OK and the
                // status, which is normally "200".
                LoginActivity.this.saveAccessToken(accessToken);

                if (LoginSns.TWITTER.equals(sns)) {
                    LoginActivity.this.setTwitterShareSetting(twitterAccessToken, twitterScreenName, twitterName);
                    LoginActivity.this.saveLoginWithSNS("twitter");
                } else {
                    LoginActivity.this.saveLoginWithSNS("facebook");
                }

                LoginActivity.this.redirect(status, LOGIN_RESULT_OK, redirectPath, redirectParams);
            } else {
                // Covers FAILED: the toast is shown and the screen closes with no redirect.
                failedToLoginToast.show();
                LoginActivity.this.finish();
            }
        }
    }

    /**
     * Uses the same foreground check and deferral as the other startView methods; a deferred call
     * replaces any start already pending.
     */
    public static void startView(Activity activity, LoginSns loginSns, String redirectPath, HashMap<String, String> redirectParams) {

        if (isApplicationForeground(activity)) {
            startViewLogin(activity, loginSns, redirectPath, redirectParams);
        } else {

            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewLogin(activity, loginSns, redirectPath, redirectParams);
                }
            };
        }
    }

    /**
     * Always sends ACTION_VIEW so that onCreate takes the login branch. The params extra is added
     * only when it is non-null, and the request code is 1.
     */
    public static void startViewLogin(Activity activity, LoginSns loginSns, String redirectPath, HashMap<String, String> redirectParams) {
        final Intent intent;
        intent = new Intent(activity, LoginActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_NAME_LOGIN_WITH_SNS, loginSns);
        intent.putExtra(EXTRA_NAME_REDIRECT_PATH, redirectPath);
        if (redirectParams != null) {
            intent.putExtra(EXTRA_NAME_REDIRECT_PARAMS, redirectParams);
        }
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Travels as the serializable loginWithSNS extra. onCreate tests only for FACEBOOK and treats
     * everything else as Twitter.
     */
    public enum LoginSns {
        TWITTER, FACEBOOK
    }
}
