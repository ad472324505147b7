/*
 * Trims a caller-supplied video file and uploads the trimmed copy to Facebook with a user-written
 * description, showing progress and turning failures into error dialogs. startForResult packs the
 * file and trim bounds into the intent, and onCreateOptionsMenu wires the post button to
 * startShare. startShare builds the description on the UI thread, then runs an AsyncTask that
 * reads the extras, trims into a private temporary file, posts that file, and deletes it in a
 * finally block. A single progress dialog spans both phases: trimming fills 0–500 and uploading
 * fills 500–1000. On success the activity returns RESULT_OK and finishes.
 */
package com.galvitro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitro.dualfisheye.MovieCreator;
import com.galvitro.dualfisheye.mp4.MediaCodecException;
import com.galvitro.dualfisheye.mp4.MediaCodecNotFoundException;
import com.galvitro.dualfisheye.mp4.TrackNotFoundException;
import com.galvitro.entity.Facebook;
import com.galvitro.sns.FacebookVideoUploader;
import com.galvitro.sns.SNSNoteBuilder;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.OnProgressListener;
import com.galvitro.util.StorageException;
import com.galvitro.view.post.Comment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

/**
 * Activity for sharing movie on Facebook.
 */
public class ShareActivity extends ThetaBaseActivity {
    /**
     * Name of the trimmed copy inside getFilesDir(). It is deleted in onCreate and again after
     * every share attempt, so a leftover from an earlier run is not reused.
     */
    private static final String TEMPORARY_FILENAME = "temp.mp4";
    private static final String EXTRA_FILE = "EXTRA_FILE";
    private static final String EXTRA_BEGINNING_TIME_US = "EXTRA_BEGINNING_TIME_US";
    private static final String EXTRA_END_TIME_US = "EXTRA_END_TIME_US";
    /**
     * The dialog's max is 1000, and each phase multiplies its reported value by 500. The upload
     * phase also adds 500, so a value of 0.4 gives 200 while trimming and 700 while uploading.
     */
    private static final int SHARE_PROGRESS_HALF = 500;
    private static final int SHARE_PROGRESS_MAX = 1000;
    private Comment comment;
    private View shareButton;
    private View wifiStatus;

    /**
     * Starts this activity for result.
     * Puts the video file and trimming times as extra data to the intent.
     *
     * @param context           Context that startActivityForResult() is called.
     * @param outputFile        Video file.
     * @param beginningTimeInUs Beginning time to trim.
     * @param endTimeInUs       End time to trim.
     * @param requestCode       Request code.
     */
    public static void startForResult(Activity context, File outputFile,
                                      long beginningTimeInUs, long endTimeInUs, int requestCode) {
        // With SINGLE_TOP plus CLEAR_TOP, an instance already on the back stack is brought to the
        // front, and the activities above it are cleared instead of a second copy being stacked.
        Intent intent = new Intent(context, ShareActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_FILE, outputFile);
        intent.putExtra(EXTRA_BEGINNING_TIME_US, beginningTimeInUs);
        intent.putExtra(EXTRA_END_TIME_US, endTimeInUs);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Removes any temporary movie left behind before a new share can start.
        deleteFile(TEMPORARY_FILENAME);

        wifiStatus = findViewById(R.id.wifi_status);

        comment = (Comment) findViewById(R.id.comment);
        // Caps the comment at 256 characters. The count callback wired in onCreateOptionsMenu
        // reacts to this limit.
        comment.setMaxLengthComment(256);
        comment.setTextCountVisibility(true);
        comment.setThumbnail(null);
        TextView editTextView = (TextView) comment.findViewById(R.id.photo_comment);
        editTextView.setHint(getString(R.string.text_edit_text_comment_hint));
    }

    @Override
    protected void onResume() {
        super.onResume();
        wifiStatus.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The post button gets its listener here rather than in onCreate, so it does nothing until
        // the options menu has been created.
        shareButton = findViewById(R.id.btn_post);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShare();
            }
        });

        comment.setOnCommentCountChangeListener(new Comment.OnCommentCountChangeListener() {
            @Override
            public void onCommentCountChange(int inputableLength) {
                // The button stays enabled while inputableLength is zero or more: 0 leaves it
                // enabled, and -1 disables it.
                shareButton.setEnabled(inputableLength >= 0);
            }
        });
        return true;
    }

    private void startShare() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before the progress dialog covers the screen.
        imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);

        List<String> hashTagList = new ArrayList<>();
        if (comment.isHashTagSwitchChecked()) {
            hashTagList.add(getString(R.string.text_hash_tag));
        }
        if (comment.isLocalHashTagSwitchChecked()) {
            hashTagList.add(getString(R.string.text_local_hash_tag));
        }
        // The description is built on the UI thread from the comment text and the chosen hashtags.
        // It is captured as a final value for the background task.
        final String description = SNSNoteBuilder.makeForFacebookVideo(
                comment.getText(), hashTagList);

        final ProgressDialog progressDialog = createDialog();
        // The task returns null on success, or the failure as a value, so onPostExecute can pick a
        // dialog and analytics label on the UI thread.
        final AsyncTask<Void, Void, Exception> shareTask = new AsyncTask<Void, Void, Exception>() {
            @Override
            protected void onPostExecute(Exception e) {
                if (e == null) {
                    GoogleAnalyticsTracking.track(ShareActivity.this, "uiAction", "share_movie_facebook", "success");
                    Toast.makeText(getApplicationContext(), R.string.succeeded_sharing_movie,
                            Toast.LENGTH_LONG).show();
                    ShareActivity.this.setResult(RESULT_OK);
                    finish();
                } else {
                    // Only the failure path dismisses the dialog here, and the activity stays open
                    // so the user can retry.
                    progressDialog.dismiss();
                    if (e instanceof StorageException) {
                        createErrorDialog(R.string.text_fail_to_share_convert_size_over).show();
                        GoogleAnalyticsTracking.track(ShareActivity.this, "uiAction", "share_movie_facebook", "error with store full");
                        Log.i("ShareActivity", "share failed.", e);
                    } else if (e instanceof CreatingMovieException) {
                        createErrorDialog(R.string.failed_to_convert_movie).show();
                        GoogleAnalyticsTracking.track(ShareActivity.this, "uiAction", "share_movie_facebook", "error with creating movie");
                        Log.e("ShareActivity", "share failed.", e);
                    } else if (e instanceof PostingToFacebookException) {
                        createErrorDialog(R.string.text_failed_to_facebook).show();
                        GoogleAnalyticsTracking.track(ShareActivity.this, "uiAction", "share_movie_facebook", "error with creating post.");
                        Log.e("ShareActivity", "share failed.", e);
                    } else {
                        // Any exception outside the three handled types is rethrown unchecked on
                        // the UI thread.
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            protected Exception doInBackground(Void... params) {
                // Trim bounds default to 0 when the extras are missing.
                Intent intent = getIntent();
                File inputFile = (File) intent.getSerializableExtra(EXTRA_FILE);
                long beginningTimeInUs = intent.getLongExtra(EXTRA_BEGINNING_TIME_US, 0);
                long endTimeInUs = intent.getLongExtra(EXTRA_END_TIME_US, 0);
                try {
                    // Free space is checked before any work starts. The StorageException is caught
                    // below and returned unwrapped, so it gets the size-over message.
                    if (!MovieCreator.hasFreeSpace(inputFile)) {
                        throw new StorageException("Storage full.");
                    }
                    String shareFilePath = new File(getFilesDir(), TEMPORARY_FILENAME).getAbsolutePath();
                    // Trims the span between the two microsecond times into the temporary file.
                    // Its progress fills the first half of the bar.
                    MovieCreator.trimMovie(getApplicationContext(), inputFile.getAbsolutePath(),
                            shareFilePath, beginningTimeInUs, endTimeInUs, new OnProgressListener() {
                                @Override
                                public void onProgress(double percent) {
                                    progressDialog.setProgress((int) (percent * SHARE_PROGRESS_HALF));
                                }
                            });
                    // The upload starts only after trimmeMovie has returned on this background
                    // thread. Its progress fills the second half of the bar.
                    Facebook.postMovieAndWait(new File(shareFilePath), description, new OnProgressListener() {
                        @Override
                        public void onProgress(double percent) {
                            progressDialog.setProgress((int) (percent * SHARE_PROGRESS_HALF)
                                    + SHARE_PROGRESS_HALF);
                        }
                    });
                } catch (InterruptedException e) {
                    GoogleAnalyticsTracking.track(ShareActivity.this, "uiAction", "share_movie_facebook", "cancel");
                    Log.i("ShareActivity", "share canceled.");
                    // The interruption is returned as-is rather than wrapped, after logging it as
                    // a cancel.
                    return e;
                } catch (ExecutionException | TrackNotFoundException
                        | MediaCodecNotFoundException | IOException | MediaCodecException e) {
                    // Because of this catch, an IOException from either the trim or the post is
                    // reported as a movie-creation failure.
                    return new CreatingMovieException(e);
                } catch (StorageException e) {
                    return e;
                } catch (FacebookVideoUploader.UploadException | JSONException e) {
                    // Upload and JSON failures are wrapped so they map to the Facebook error
                    // dialog.
                    return new PostingToFacebookException(e);
                } finally {
                    // Deletes the temporary file whether the task succeeded, returned an error or
                    // threw an unchecked exception.
                    deleteFile(TEMPORARY_FILENAME);
                }
                return null;
            }
        };
        // cancel(true) interrupts the background thread. The dialog is made non-cancelable in
        // createDialog, so this fires only on a programmatic cancel().
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                shareTask.cancel(true);
            }
        });
        // The dialog is shown before the task starts, so the first progress update already has a
        // visible target.
        progressDialog.show();
        shareTask.execute();
    }

    /**
     * A horizontal bar from 0 to 1000. The empty number format hides the "n/1000" text, and the
     * dialog cannot be dismissed by touch or back.
     */
    private ProgressDialog createDialog() {
        ProgressDialog progressDialog = new ProgressDialog(
                new ContextThemeWrapper(this, R.style.ThetaDialog));
        progressDialog.setMessage(getString(R.string.sharing_movie));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(SHARE_PROGRESS_MAX);
        progressDialog.setProgressNumberFormat("");
        return progressDialog;
    }

    /**
     * Error dialog whose close button has no listener, so it only dismisses the dialog.
     */
    private Dialog createErrorDialog(int resId) {
        AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.ThetaDialog))
                .setTitle(R.string.error)
                .setMessage(resId)
                .setPositiveButton(R.string.close, null).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Marker wrappers that let onPostExecute tell movie-creation failures apart from posting
     * failures with instanceof.
     */
    private static class CreatingMovieException extends Exception {
        public CreatingMovieException(Exception e) {
            super(e);
        }
    }

    private static class PostingToFacebookException extends Exception {
        public PostingToFacebookException(Exception e) {
            super(e);
        }
    }
}
