package com.galvitro.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galvitro.ThetaBaseActivity;
import com.galvitro.sns.FacebookVideoUploader;
import com.galvitro.util.OnProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Utility class for integrating Facebook SDK
 */
public class Facebook {
    private static final String OPNE_GRAPH_TITLE = "Spherical Image | RICOH THETA";

    /**
     * Login state is kept in the "RICOH_THETA" preferences. The presence of any value under this
     * key means logged in.
     */
    private static final String KEY_FACEBOOK_USER_NAME = "facebook_user_name";
    /**
     * Timer delays are in milliseconds, so this is 10 seconds.
     */
    private static final int WAIT_FETCH_PROFILE_COMPLETE_TIMEOUT = 10000;
    /**
     * The field is static so that the timeout task can stop the tracker created inside the login
     * callback.
     */
    private static ProfileTracker profileTracker;

    public interface OnLoginListener {
        void onSuccess(LoginResult loginResult, Profile profile);
        void onCancel();
        void onError(FacebookException error);
    }

    /**
     * Whether to login with Facebook or not
     *
     * @param context       Context
     * @return boolean      Returns true if you have already logged in with Facebook, or false if you have not logged in yet
     */
    public static boolean isFacebookLogin(Context context){
        // Only the stored name is checked here. The SDK access token is not consulted.
        return context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE)
                .getString(KEY_FACEBOOK_USER_NAME, null) != null;
    }

    /**
     * Method to save whether logged in with Facebook
     *
     * @param context       Context
     * @param userName      User name
     */
    public static void saveAsLogin(Context context, String userName) {
        SharedPreferences preferences = context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_FACEBOOK_USER_NAME, userName);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }

    /**
     * Method to log in with Facebook. Although the method name has "loginToFacebook", actually it is just about to
     * open the login screen, so the user login is completed when onSuccess of OnLoginListener is called.
     *
     * @param activity       According to Facebook Activity
     * @param listener       Event listener
     */
    public static void loginToFacebook(final ThetaBaseActivity activity, final OnLoginListener listener) {
        LoginManager loginManager = LoginManager.getInstance();
        // The callback is registered before the login screen opens so that the result reaches it.
        loginManager.registerCallback(
                activity.facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {

                        // The fetch is asynchronous, so the current profile can still be null
                        // right after login. The tracker below handles that case.
                        Profile.fetchProfileForCurrentAccessToken();
                        Profile profile =  Profile.getCurrentProfile();
                        if (profile != null){ //Already got the profile object
                            listener.onSuccess(loginResult, profile);
                        }
                        else{ //null case, try fetching its value

                            // If no profile arrives within the timeout, this reports onCancel. It
                            // runs on the Timer's own thread, so the listener is called off the
                            // main thread.
                            final Timer wait_fetch_profile_complete_timer = new Timer();
                            final TimerTask wait_fetch_profile_complete_task = new TimerTask() {
                                @Override
                                public void run() {
                                    profileTracker.stopTracking();
                                    wait_fetch_profile_complete_timer.cancel();
                                    listener.onCancel();
                                }
                            };

                            // Whichever side fires first cancels the other: the tracker cancels
                            // the timeout task, and the timeout task stops the tracker.
                            profileTracker = new ProfileTracker() {
                                @Override
                                protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                                    stopTracking();
                                    wait_fetch_profile_complete_timer.cancel();
                                    listener.onSuccess(loginResult, newProfile);
                                }
                            };

                            // The task is scheduled before tracking starts, so a cancel from the
                            // tracker always targets a task that is already scheduled.
                            wait_fetch_profile_complete_timer.schedule(wait_fetch_profile_complete_task, WAIT_FETCH_PROFILE_COMPLETE_TIMEOUT);
                            profileTracker.startTracking();
                        }
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        listener.onError(error);
                    }
                }
        );
        // This only opens the login screen. Completion comes through the callback registered
        // above.
        loginManager.logInWithReadPermissions(activity, null);
    }

    /**
     * Method to post spherical image posts on the timeline
     * @param message       Message to be posted
     * @param picturePath   Absolute path of the post target picture
     * @param callback      Event listener
     * @throws FileNotFoundException
     */
    public static void postPhoto(String message, String picturePath, final FacebookCallback<GraphResponse> callback) throws FileNotFoundException {
        // This only builds a path. A missing file surfaces as the declared FileNotFoundException
        // when the request is built.
        File pictureFile = new File(picturePath);

        Bundle params = new Bundle();
        // Asks Facebook to handle the upload as a spherical photo.
        params.putBoolean("allow_spherical_photo", true);

        GraphRequest request = GraphRequest.newUploadPhotoRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/photos",
                pictureFile,
                message,
                params,
                new GraphRequest.Callback() {
                   @Override
                   public void onCompleted(GraphResponse response) {
                       // Every completed response goes to onSuccess, errors included, so callers
                       // must inspect the response for an error.
                       callback.onSuccess(response);
                   }
        });

        // Returns at once, and the callback runs when the upload completes.
        request.executeAsync();
    }


    /**
     * Method to post 360 movie postings to the timeline
     * @param movieFile         Video file to post
     * @param description       Video description
     * @param listener          Progress listener
     * @throws IOException
     * @throws FacebookVideoUploader.UploadException
     * @throws JSONException
     */
    public static void postMovieAndWait(File movieFile, String description, OnProgressListener listener) throws IOException, FacebookVideoUploader.UploadException, JSONException{
        FacebookVideoUploader.uploadAndWait(movieFile, description, listener);
    }

    /**
     * Method to log out from Facebook
     */
    public static void logout(){
        // Only the SDK session is cleared. The stored user name stays, so isFacebookLogin keeps
        // returning true.
        LoginManager.getInstance().logOut();
    }
}
