/*
 * Runs a Twitter OAuth sign-in that spans two launches of this activity. The first launch has no
 * data URI. It runs TwitterAuthenticationAsyncTask, which builds a callback URL on the app scheme
 * with host "twitter", fetches a request token and opens the authentication URL in a browser. When
 * a launch arrives with that callback URI and an oauth_verifier, TwitterCallBackAsyncTask trades
 * the verifier for an access token and reads the user's names. It then optionally saves share
 * settings, and redirect maps the returnActivity string to the next screen. The static oauth and
 * requestToken fields carry the OAuth state from the first launch to the callback.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.view.SimpleProgressDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

public class TwitterActivity extends ThetaBaseActivity {

 /**
  * Query parameter holding the screen to open after login, stored URI-encoded in the callback URL
  * and rebuilt from its authority and path in onCreate.
  */
 private static final String CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY = "CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY";
    public static final String CALLBACK_PARAMETER_WITH_PERSIST = "withPersist";


    private static final String CALLBACK_TWITTER_HOST = "twitter";

 /**
  * Written by TwitterAuthenticationAsyncTask and read by TwitterCallBackAsyncTask in a later
  * launch; it is static because those two tasks run in different activity instances.
  */
 private static OAuthAuthorization oauth = null;

 /**
  * Request token issued for the current callback URL; the verifier in the callback must belong to
  * this token for the exchange to succeed.
  */
 private static RequestToken requestToken = null;

 public static final String CALLBACK_OAUTH_VERIFIER = "oauth_verifier";

    public static final String ACTION_LOGIN_COMPLETE = "ACTION_LOGIN_COMPLETE";
    public static final String INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN = "INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN";
    public static final String INTENT_KEY_ACCESS_TOKEN = "INTENT_KEY_ACCESS_TOKEN";
    public static final String INTENT_KEY_SCREEN_NAME = "INTENT_KEY_SCREEN_NAME";
    public static final String INTENT_KEY_NAME = "INTENT_KEY_NAME";



 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);


  // A null data URI means a fresh start from startViewTwitter; a non-null one means the browser
  // came back through the callback URL.
  Uri uri = this.getIntent().getData();
  if (uri == null) {

      Intent intent = getIntent();
      final String returnActivity = intent.getStringExtra("returnActivity");
      final String imageFileName = intent.getStringExtra("CALLBACK_IMAGE_FILE_NAME");

      // The anonymous manager keeps the default isWithPersist (true) and getAfterLoingActivityPath
      // (null), so the callback URL carries withPersist=true and no after-login parameter.
      TwitterAuthenticationAsyncTask asyncTask = new TwitterAuthenticationAsyncTask(
              this, returnActivity, imageFileName, new TwitterAuthenticationAsyncTaskManager() {
          @Override
          public void onFailToShare() {
              failedToShareSNSToast.show();
              // On failure the caller is reopened with only the image file name and no token data.
              redirect(returnActivity, imageFileName, null, null, null, null);
          }

          @Override
          public void onComplete(String url) {
              Intent intent = new Intent(Intent.ACTION_VIEW,
                      Uri.parse(url));
              startIntent(intent);

              // Nothing from this instance is needed later, because the callback reads the static
              // oauth and requestToken fields.
              finish();
          }
      });

      asyncTask.execute();
  } else {
   String verifier =
           uri.getQueryParameter(CALLBACK_OAUTH_VERIFIER);

      String withPersistParameter = uri.getQueryParameter(CALLBACK_PARAMETER_WITH_PERSIST);

   if(verifier != null)
   {
       // Only the exact string "true" enables saving; an absent or different value gives false.
       boolean withPersist = "true".equals(withPersistParameter);

       TwitterCallBackAsyncTask twitterCallBackAsyncTask = new TwitterCallBackAsyncTask(verifier, uri, withPersist);
       twitterCallBackAsyncTask.execute();
   }
   else {
       // A callback without a verifier is handled as not signed in: nothing is saved and the
       // caller is reopened.
       if(uri.getQueryParameter(CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY) != null){
           redirect(Uri.parse(uri.getQueryParameter(CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY)).getAuthority() + Uri.parse(uri.getQueryParameter(CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY)).getPath(),
                   uri.getQueryParameter("CALLBACK_IMAGE_FILE_NAME"),
                   null,null,null,null);
       }
       else {
           redirect(uri.getQueryParameter("returnActivity"),
                   uri.getQueryParameter("CALLBACK_IMAGE_FILE_NAME"),
                   null,null,null,null);
       }
   }
  }
 }

    /**
     * When the app is in the background the start is stored in the single onActivityStartListener
     * field, so a later pending start replaces an earlier one.
     */
    public static void startView(final Activity activity, final String returnActivity, final String imageFileName) {

        if (isApplicationForeground(activity)) {
            startViewTwitter(activity, returnActivity, imageFileName);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewTwitter(activity, returnActivity, imageFileName);
                }
            };
        }
    }

    private static void startViewTwitter(Context context, String returnActivity, String imageFileName){
        Intent intent = new Intent(context, TwitterActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("returnActivity", returnActivity);
        intent.putExtra("CALLBACK_IMAGE_FILE_NAME", imageFileName);
        context.startActivity(intent);
    }

    /**
     * Maps returnActivity to a target screen. Only "login" also receives the token, names and
     * after-login path. A null or unknown value starts nothing, but this activity still finishes.
     */
    private void redirect(final String returnActivity, final String imageFileName, AccessToken accessToken, String screenName, String name, String afterLoginActivityPath) {
        Intent intent = null;
        if ("setting/share".equals(returnActivity)) {
            intent = new Intent(this, ShareSettingActivity.class);
        } else if ("post".equals(returnActivity)) {
            intent = new Intent(this, PostActivity.class);
        } else if ("sphere/appview".equals(returnActivity)) {
            intent = new Intent(this, AppSphereViewActivity.class);
        } else if ("sphere/galleryview".equals(returnActivity)) {
            intent = new Intent(this, GallerySphereViewActivity.class);
        } else if ("sphere/cameraview".equals(returnActivity)) {
            intent = new Intent(this, CameraSphereViewActivity.class);
        } else if ("login".equals(returnActivity)) {
            intent = new Intent(this, LoginActivity.class);
            intent.setAction(ACTION_LOGIN_COMPLETE);
            intent.putExtra(INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN, afterLoginActivityPath);
            intent.putExtra(INTENT_KEY_ACCESS_TOKEN, accessToken);
            intent.putExtra(INTENT_KEY_SCREEN_NAME, screenName);
            intent.putExtra(INTENT_KEY_NAME, name);
        }

        if(intent != null) {
            // 全てのActivityを破棄し、intentで指定したActivityのみを表示する。
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The image name is passed on under a different key from the one used in the callback
            // URL.
            if (imageFileName != null) {
                intent.putExtra("EXTRA_NAME_IMAGE_FILE_NAME", imageFileName);
            }

            startIntent(intent);
        }
        finish();
    }

    /**
     * Applies the same foreground check as startView, so an activity start made in the background
     * waits until the listener is run.
     */
    private void startIntent(final Intent intent) {
        if (isApplicationForeground(this)) {
            startActivity(intent);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startActivity(intent);
                }
            };
        }
    }

    /**
     * Exchanges the verifier for an access token off the main thread, then saves settings and
     * redirects according to the result.
     */
    public class TwitterCallBackAsyncTask extends AsyncTask<Void, Void, CallBackResult> {

  private Uri uri;
  private String verify;
  /**
   * screenName, accessToken and name are set in doInBackground and read in onPostExecute;
   * AsyncTask makes those writes visible on the main thread.
   */
  String screenName;
  AccessToken accessToken;
  String name;
    SimpleProgressDialogFragment dialog;

        /**
         * The two-argument constructor keeps this default of true.
         */
        boolean withPersist = true;


  public TwitterCallBackAsyncTask(String verify, Uri uri) {
      this(verify, uri, true);
  }

    public TwitterCallBackAsyncTask(String verify, Uri uri, boolean withPersist) {
        this.verify = verify;
        this.uri = uri;
        this.withPersist = withPersist;
    }

    @Override
    protected void onPreExecute() {
        dialog = new SimpleProgressDialogFragment();
        dialog.show(getFragmentManager(),
                "SimpleProgressDialog");
    }

  @Override
  protected CallBackResult doInBackground(Void... parames) {

   try {

       //Intent単位でアプリが生き残らないと認証情報が消えるので
       //復旧手段を検討
       if(oauth == null || requestToken == null) {
            Log.e("TwitterCallBack", "request is missing");
            return CallBackResult.NO_REQUEST_TOKEN;
       }


              // Network call; it throws TwitterException if the verifier does not match
              // requestToken.
              accessToken = oauth.getOAuthAccessToken(requestToken, verify);

   } catch (TwitterException e) {
       Log.e("TwitterCallBack", "error occurred when get AccessToken", e);
       return CallBackResult.FAILED;
   }

   // A null access token falls through to FAILED at the end of the method.
   if( accessToken != null ){
    TwitterFactory factory = new TwitterFactory();
    //Twitterインスタンスの取得
    Twitter twitter = factory.getInstance();
    // The client is given the consumer key and secret from resources and then the new access
    // token, so the calls below run as the signed-in user.
    twitter.setOAuthConsumer(
            getString(R.string.twitter_consumer_key),
            getString(R.string.twitter_consumer_secret));
    twitter.setOAuthAccessToken(accessToken);

    try {
      // The screen name and the display name come from two separate calls; the second checks the
      // credentials.
      screenName = twitter.getScreenName();
                User user = twitter.verifyCredentials();
                name = user.getName();
                // Any missing value counts as failure, so partial credentials are never saved or
                // passed on.
                if ((screenName == null) || (name == null) || (accessToken.getToken() == null) || (accessToken.getTokenSecret() == null)) {

                    Log.e("TwitterCallBack", "error occurred when get user info");
                    return CallBackResult.FAILED;
                }
    } catch (IllegalStateException e) {
       Log.e("TwitterCallBack", "error occurred when get UserName", e);
                return CallBackResult.FAILED;
      } catch (TwitterException e) {
      Log.e("TwitterCallBack", "error occurred when get UserName", e);
                return CallBackResult.FAILED;
      }
       return CallBackResult.SUCCESS;
  }
        return CallBackResult.FAILED;
  }

        @Override
        protected void onPostExecute(CallBackResult result) {
            // dismissAllowingStateLoss avoids an exception if the result arrives after the
            // activity state has been saved.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }

            if (result == CallBackResult.SUCCESS) {
                if(withPersist) {
                    setTwitterShareSetting(accessToken, screenName, null);
                    // The post flag is set only when the caller was "post"; other callers clear
                    // it.
                    if ("post".equals(uri.getQueryParameter("returnActivity"))) {
                        setTwitterPost(true);
                    } else {
                        setTwitterPost(false);
                    }
                }
                redirect(uri.getQueryParameter("returnActivity"),
                        uri.getQueryParameter("CALLBACK_IMAGE_FILE_NAME"),
                        accessToken,
                        screenName,
                        name,
                        uri.getQueryParameter(CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY));
            } else if(result == CallBackResult.NO_REQUEST_TOKEN) {
                // With no stored request token, settings are left unchanged and no redirect
                // happens; the activity just closes.
                failedToShareSNSToast.show();
                TwitterActivity.this.finish();
            }
            else {
                // On failure, stored Twitter settings and the post flag are cleared, and the
                // caller is still reopened with null token data.
                clearTwitterShareSetting();
                setTwitterPost(false);
                failedToShareSNSToast.show();
                redirect(uri.getQueryParameter("returnActivity"),
                        uri.getQueryParameter("CALLBACK_IMAGE_FILE_NAME"),
                        null,
                        null,
                        null,
                        uri.getQueryParameter(CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY));
            }
        }
    }

    public enum CallBackResult {
        SUCCESS,
        FAILED,
        NO_REQUEST_TOKEN,
    }

    /**
     * A static nested class, so it keeps no hidden reference to a TwitterActivity; it works only
     * through the activity passed in.
     */
    public static class TwitterAuthenticationAsyncTask extends AsyncTask<Void, Void, String> {
        private String url;
        private ThetaBaseActivity activity;
        private String returnActivity;
        private String imageFileName;
        private TwitterAuthenticationAsyncTaskManager manager;
        SimpleProgressDialogFragment dialog;



        public TwitterAuthenticationAsyncTask(ThetaBaseActivity activity, String returnActivity, String imageFileName, TwitterAuthenticationAsyncTaskManager manager) {
            this.activity = activity;
            this.returnActivity = returnActivity;
            this.imageFileName = imageFileName;
            this.manager = manager;
        }

        @Override
        protected void onPreExecute() {
            dialog = new SimpleProgressDialogFragment();
            dialog.show(activity.getFragmentManager(),
                    "SimpleProgressDialog");
        }

        @Override
        protected String doInBackground(Void... params) {
            String callBackUrl = activity.getScheme() + "://" + CALLBACK_TWITTER_HOST + "?returnActivity=" + returnActivity;

            if(manager.isWithPersist()){
                callBackUrl += "&" + CALLBACK_PARAMETER_WITH_PERSIST + "=true";
            }

            if(manager.getAfterLoingActivityPath() != null) {
                final String encodedAfterLoginActivity = Uri.encode(manager.getAfterLoingActivityPath());
                callBackUrl += "&" + CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY + "=" + encodedAfterLoginActivity;
            }

            if (imageFileName != null) {
                try {
                    callBackUrl += "&CALLBACK_IMAGE_FILE_NAME=" + URLEncoder.encode(imageFileName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("TwitterAuthentication", "error occurred when encode imageFileName", e);
                    return null;
                }
            }

            try {
                Configuration conf = ConfigurationContext.getInstance();
                // Replaces the static oauth and, below, requestToken on every run, so only the
                // most recent sign-in attempt can be completed by a callback.
                oauth = new OAuthAuthorization(conf);
                ThetaApplication app = ThetaApplication.getInstance();
                oauth.setOAuthConsumer(
                        app.getString(R.string.twitter_consumer_key),
                        app.getString(R.string.twitter_consumer_secret));
                // Network call; Twitter sends the browser back to callBackUrl with an
                // oauth_verifier after the user signs in.
                requestToken = oauth.getOAuthRequestToken(callBackUrl);
            } catch (TwitterException e) {
                Log.e("TwitterAuthentication", "error occurred when get RequestToken", e);
                return null;
            }

            // If no token is returned, url stays null, and onPostExecute reports failure.
            if (requestToken != null) {
                url = requestToken.getAuthenticationURL();
            }
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }

            if (url == null) {
                Log.e("TwitterActivity", "failed to get RequestToken");
                manager.onFailToShare();
            } else {
                // The network check runs only after a token is obtained. Without an active,
                // connected network the browser is not opened, and the failure callback runs
                // instead.
                ConnectivityManager connection = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connection.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    manager.onComplete(url);
                } else {
                    Log.e("TwitterActivity", "connection is notting");
                    manager.onFailToShare();
                }
            }
        }
    }

    /**
     * Callbacks and options for TwitterAuthenticationAsyncTask. Only onComplete must be
     * implemented; by default failure does nothing, saving is on and there is no after-login path.
     */
    public abstract static class TwitterAuthenticationAsyncTaskManager {
        public abstract void onComplete(String url);
        public void onFailToShare(){}
        public boolean isWithPersist() { return true; }
        public String getAfterLoingActivityPath() {return null;}
    }
}
