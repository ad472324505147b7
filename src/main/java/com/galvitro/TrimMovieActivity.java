/*
 * Lets the user pick a time range of a movie file and shows the predicted size of that range.
 * onCreate validates the file, links the MovieRangePlayer and TimeRangeSelector listeners and
 * loads the movie. Once the player is prepared, a bitrate derived from file size and duration
 * feeds every size estimate. The options-menu button either hands the range to ShareActivity or
 * runs createMovie. createMovie trims in an AsyncTask, waits for a media scan to get a URI and
 * sends that URI with ACTION_SEND.
 */
package com.galvitro;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitro.dualfisheye.MovieCreator;
import com.galvitro.dualfisheye.mp4.MediaCodecException;
import com.galvitro.dualfisheye.mp4.MediaCodecNotFoundException;
import com.galvitro.dualfisheye.mp4.TrackNotFoundException;
import com.galvitro.util.FileUtil;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.Logger;
import com.galvitro.util.OnProgressListener;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.trimmovie.MovieRangePlayer;
import com.galvitro.view.trimmovie.TimeRangeSelector;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;

/**
 * 共有するムービーをトリミングする画面.
 */
public class TrimMovieActivity extends ThetaBaseActivity {

    private static final Logger LOG = new Logger(TrimMovieActivity.class.getSimpleName());

    /** 画面遷移リクエストコード. */
    public static int REQUEST_CODE_START = 1;

    /**
     * Intent extra holding the destination ComponentName; when it is absent, share shows a chooser
     * instead.
     */
    private static final String EXTRA_NAME_DESTINATION_COMPONENT = "EXTRA_NAME_DESTINATION_COMPONENT";

    /** Facebookへ上げられるムービーの最大サイズ(byte). */
    private static final double FACEBOOK_LIMIT_BYTES = 1792 * 1024 * 1024;

    /** ムービープレイヤー. */
    private MovieRangePlayer movieRangePlayer;

    /** 再生範囲セレクタ. */
    private TimeRangeSelector timeRangeSelector;

    /** トリミング保存ボタン. */
    private Button trimButton;

    /** 所要容量の表示. */
    private TextView spaceRequirement;

    /** ムービーが長すぎる旨の表示. */
    private View tooLongAlert;

    /** ビットレート. */
    private int bitrate;

    /** プログレスバーの最大値. */
    private static final int TRIM_PROGRESS_MAX = 1000;

    /**
     * 画面遷移.
     *
     * @param activity        アクティビティ
     * @param movieFile       対象ムービーファイル
     * @param destComponent   共有先
     */
    public static void start(
            Activity activity,
            File movieFile,
            ComponentName destComponent) {
        // The movie travels as a file: URI in the intent data, which getFile reads back. Only
        // file: URIs are accepted there.
        Intent intent = new Intent(activity, TrimMovieActivity.class);
        intent.setData(Uri.fromFile(movieFile));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_NAME_DESTINATION_COMPONENT, destComponent);
        activity.startActivityForResult(intent, REQUEST_CODE_START);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_movie);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        movieRangePlayer = (MovieRangePlayer) findViewById(R.id.movie_range_player);
        timeRangeSelector = (TimeRangeSelector) findViewById(R.id.movie_range_selector);
        spaceRequirement = (TextView) findViewById(R.id.space_requirement);
        tooLongAlert = findViewById(R.id.too_longer_alert);

        // There are three outcomes. A non-file URI closes the screen, and missing free space shows
        // the size-over notice and closes it. Otherwise the views are wired and the movie is
        // loaded.
        final File file = getFile();
        if (file == null) {
            finish();
        } else if (!MovieCreator.hasFreeSpace(file)) {
            GoogleAnalyticsTracking.track(
                    this, "uiAction", "share_movie_other_app", "error with store full");
            sizeOverToShareConvert.show();
            finish();
        } else {
            // Shows a 0 MB requirement, because bitrate is still 0 until the player is prepared.
            preInitializeView();

            movieRangePlayer.setOnStateChangeListener(new MovieRangePlayer.OnStateChangeListener() {
                @Override
                public void onStateChange(final MovieRangePlayer.State state) {
                    // The selector is updated through its own handler rather than directly from
                    // the player callback.
                    timeRangeSelector.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            switch (state) {
                                case PLAY:
                                    timeRangeSelector.showCurrentPosition();
                                    break;
                                case PAUSE:
                                    timeRangeSelector.hideCurrentPosition();
                                    break;
                            }
                        }
                    });
                }
            });

            movieRangePlayer.setOnCurrentPositionUpdateListener(new MovieRangePlayer.OnCurrentPositionUpdateListener() {
                @Override
                public void onCurrentPositionUpdate(final int currentPosition) {
                    // Positions are forwarded only while playing, so updates that arrive while
                    // paused are dropped.
                    if (movieRangePlayer.isPlaying()) {
                        timeRangeSelector.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                timeRangeSelector.setCurrentPosition(currentPosition);
                            }
                        });
                    }
                }
            });

            // Worked example of the bitrate below: a 104,857,600-byte file lasting 60,000 ms gives
            // 838,860,800 bits over 60.0 s, or 13,981,013 bits per second.
            movieRangePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    // ファイルサイズとムービーの再生時間からビットレートを計算
                    // 計算のために8をかけるため、byte/secになっていないことに注意
                    bitrate = (int) (file.length() * 8 / (mp.getDuration() / 1000.0));


                    // Runs only after bitrate is set, because the size checks and maxDuration in
                    // initializeView divide by the per-millisecond estimate.
                    initializeView();
                }
            });
            try {
                // An IOException while loading closes the screen.
                movieRangePlayer.setDataSource(file);
            } catch (IOException e) {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also runs when ShareActivity or the chooser started from this screen covers it.
        movieRangePlayer.pause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add("");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setActionView(R.layout.trim_button);
        trimButton = (Button) item.getActionView();
        // Starts disabled, and only updateSpaceRequirement enables it. That method null-checks the
        // button because it can run before this menu exists.
        trimButton.setEnabled(false);
        if (isSharingOnFacebook()) {
            trimButton.setText(R.string.next);
        } else {
            trimButton.setText(R.string.export_trim_movie);
        }

        trimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File originalFile = getFile();
                if (originalFile != null && originalFile.exists()) {
                    // Selector times are milliseconds; multiplying by the long 1000L gives
                    // microseconds without int overflow, e.g. 90,000 ms becomes 90,000,000 µs.
                    long beginningTimeUs = timeRangeSelector.getLeftTime() * 1000L;
                    long endTimeUs = timeRangeSelector.getRightTime() * 1000L;

                    // ShareActivity receives the untrimmed file together with the range bounds.
                    // For every other destination, createMovie writes a trimmed copy first.
                    if (isSharingOnFacebook()) {
                        ShareActivity.startForResult(
                                TrimMovieActivity.this,
                                originalFile,
                                beginningTimeUs,
                                endTimeUs,
                                0);
                    } else {
                        createMovie(originalFile, beginningTimeUs, endTimeUs);
                    }
                } else {
                    finish();
                }
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result closes this screen, whether it comes from ShareActivity.startForResult or
        // from the startActivityForResult call in share, since requestCode is not checked. Other
        // results leave the user here to adjust the range.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * 画面描画前の初期処理.
     */
    private void preInitializeView() {
        updateSpaceRequirement(0);
    }

    /**
     * 画面描画時に走らせる処理.
     */
    private void initializeView() {
        int duration = movieRangePlayer.getDuration();
        timeRangeSelector.setDuration(duration);
        // The right handle is clamped when the whole movie would exceed the limit. For example, at
        // 1,869.96 bytes/ms, maxDuration returns about 1,004,860 ms.
        if (isSharingOnFacebook() && duration * getPredictionBytesPerMillisec() > FACEBOOK_LIMIT_BYTES) {
            timeRangeSelector.setRightTime(maxDuration((int) FACEBOOK_LIMIT_BYTES));
        }
        // The right time serves as the initial length, which matches the selected span only while
        // the left handle sits at 0.
        updateSpaceRequirement(timeRangeSelector.getRightTime());

        // 左の位置が変わったら、所要容量を更新して再生開始位置を左の位置にする
        timeRangeSelector.setOnLeftValueChangeListener(new TimeRangeSelector.OnValueChangeListener() {
            @Override
            public void onValueChange() {
                // Length is right minus left; e.g. handles at 5,000 and 65,000 ms give 60,000 ms
                // for the size estimate.
                int leftTime = timeRangeSelector.getLeftTime();
                int length = timeRangeSelector.getRightTime() - leftTime;
                updateSpaceRequirement(length);

                movieRangePlayer.setBeginning(leftTime);
                movieRangePlayer.seekTo(leftTime);
            }
        });
        // 右の位置が変わったら、所要容量を更新して再生終了位置を右の位置にする
        timeRangeSelector.setOnRightValueChangeListener(new TimeRangeSelector.OnValueChangeListener() {
            @Override
            public void onValueChange() {
                // Mirrors the left listener, but moves the playback end bound and seeks to the
                // right handle.
                int rightTime = timeRangeSelector.getRightTime();
                int length = rightTime - timeRangeSelector.getLeftTime();
                updateSpaceRequirement(length);

                movieRangePlayer.setEnd(rightTime);
                movieRangePlayer.seekTo(rightTime);
            }
        });
    }

    /**
     * 動画ファイルを取得.
     *
     * @return ファイル(file形式のURIでない場合はnull)
     */
    private File getFile() {
        Uri uri = getIntent().getData();
        // Returns null for content or any other non-file scheme, because the path is used directly
        // as a File; onCreate then closes the screen.
        return !"file".equals(uri.getScheme()) ? null : new File(uri.getPath());
    }

    /**
     * 所要容量の表示更新.
     *
     * @param length 期間
     */
    private void updateSpaceRequirement(int length) {
        // For example, 60,000 ms at 1,869.96 bytes/ms gives about 112.2 million bytes, shown as
        // about 107.0 MB.
        double bytes = length * getPredictionBytesPerMillisec();
        double megaBytes = bytes / 1024 / 1024;
        spaceRequirement.setText(String.format(getString(R.string.requirement_capacity), megaBytes));

        // The alert and the disabled button apply only when the destination is ShareActivity. For
        // any other destination this branch enables the button whatever the size.
        if (isSharingOnFacebook() && bytes >= FACEBOOK_LIMIT_BYTES) {
            if (trimButton != null) {
                trimButton.setEnabled(false);
            }
            tooLongAlert.setVisibility(View.VISIBLE);
        } else {
            if (trimButton != null) {
                trimButton.setEnabled(true);
            }
            tooLongAlert.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 1ミリ秒あたりの想定バイト数(byte/millisecond)をビットレートから予測.
     *
     * @return 1ミリセカンド当たりの想定バイト数
     */
    private double getPredictionBytesPerMillisec() {
        // bitrate / 8 is integer division, then a 7% margin is added and seconds become
        // milliseconds. Example: 13,981,013 / 8 = 1,747,626; times 1.07 gives 1,869,959.8; divided
        // by 1000 gives 1,869.96 bytes/ms.
        return bitrate / 8 * 1.07 / 1000;
    }

    /**
     * 指定されたバイト数に合わせた最大の再生時間を算出.
     *
     * @param bytes バイト数制限
     * @return 再生時間(ms)
     */
    private int maxDuration(int bytes) {
        // Inverse of the estimate, truncated to whole milliseconds.
        return (int) (bytes / getPredictionBytesPerMillisec());
    }

    /**
     * 送信先がFacebookかどうかを判定.
     *
     * @return Facebookならtrue
     */
    private boolean isSharingOnFacebook() {
        ComponentName destComponent = getIntent().getParcelableExtra(EXTRA_NAME_DESTINATION_COMPONENT);
        // True only when an explicit destination was given and its class is ShareActivity; a
        // missing extra gives false.
        return destComponent != null && destComponent.getClassName().equals(ShareActivity.class.getName());
    }

    /**
     * ムービーファイルを作成.
     *
     * @param originalFile     もとのムービーファイル
     * @param beginningTimeUs  トリミング範囲の開始時間
     * @param endTimeUs        トリミング範囲の終了時間
     */
    private void createMovie(final File originalFile, final long beginningTimeUs, final long endTimeUs) {
        // Free space is checked again here, since storage can change after the check in onCreate.
        if (!MovieCreator.hasFreeSpace(originalFile)) {
            GoogleAnalyticsTracking.track(
                    this, "uiAction", "share_movie_other_app", "error with store full");
            sizeOverToShareConvert.show();
        } else {
            // Playback stops before encoding. It resumes only on cancellation or failure.
            movieRangePlayer.stop();

            final ProgressDialog waitDialog = createDialog();
            final DialogFragment cancelingDialog = new SimpleProgressDialogFragment();
            // Shown while cancellation completes. It is not cancelable, so it stays until
            // onCancelled dismisses it.
            cancelingDialog.setCancelable(false);

            final TrimMovieActivity activity = this;
            final AsyncTask<Void, Integer, Uri> movieCreateTask = new AsyncTask<Void, Integer, Uri>() {
                @Override
                protected Uri doInBackground(Void... params) {
                    Uri uri;
                    try {
                        File newFile = MovieCreator.createNewFile(originalFile);
                        String newFilePath = newFile.getAbsolutePath();

                        MovieCreator.trimMovie(
                                activity,
                                originalFile.getAbsolutePath(),
                                newFilePath,
                                beginningTimeUs,
                                endTimeUs,
                                new OnProgressListener() {
                                    @Override
                                    public void onProgress(double progress) {
                                        // Scales the progress fraction to the dialog range of 0 to
                                        // TRIM_PROGRESS_MAX; e.g. 0.256 becomes 256.
                                        publishProgress((int) (TRIM_PROGRESS_MAX * progress));
                                    }
                                });

                        // Blocks this background thread until the media scan reports the new file.
                        uri = getUri(activity, newFilePath);
                    } catch (final InterruptedException e) {
                        // cancel(true) interrupts this thread, which surfaces here as
                        // InterruptedException. The null result is then handled by onCancelled,
                        // not onPostExecute.
                        LOG.i("Creating MP4 canceled.", e);
                        uri = null;
                    } catch (IOException | ExecutionException | MediaCodecNotFoundException | TrackNotFoundException | MediaCodecException e) {
                        LOG.e("Creating MP4 failed.", e);
                        // Every other failure becomes a null URI, which onPostExecute reports with
                        // a toast.
                        uri = null;
                    }
                    return uri;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    waitDialog.setProgress(values[0]);
                }

                @Override
                protected void onCancelled() {
                    // The finally block removes the canceling dialog even when resuming fails and
                    // the screen closes.
                    try {
                        movieRangePlayer.resume();
                    } catch (IOException e) {
                        LOG.e("Resume failed.", e);
                        Toast.makeText(TrimMovieActivity.this, getString(R.string.moviesphere_err_failed_to_access), Toast.LENGTH_SHORT).show();
                        finish();
                    } finally {
                        cancelingDialog.dismiss();
                    }
                }

                @Override
                protected void onPostExecute(Uri fileUri) {
                    waitDialog.dismiss();

                    // A null URI covers conversion errors and a media scan that produced no URI.
                    if (fileUri == null) {
                        Toast.makeText(activity, R.string.failed_to_convert_movie, Toast.LENGTH_LONG).show();
                        GoogleAnalyticsTracking.track(activity, "uiAction", "share_movie_other_app", "fail");
                        try {
                            movieRangePlayer.resume();
                        } catch (IOException e) {
                            LOG.e("Resume failed.", e);
                            Toast.makeText(TrimMovieActivity.this, getString(R.string.moviesphere_err_failed_to_access), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        // The destination is read from the intent again; if it is null, share
                        // shows a chooser.
                        ComponentName destComponent = getIntent().getParcelableExtra(EXTRA_NAME_DESTINATION_COMPONENT);
                        share(fileUri, destComponent);
                    }
                }
            };

            // Cancel first shows the non-cancelable progress fragment, then interrupts the task
            // with cancel(true). The UI is restored in onCancelled.
            waitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelingDialog.show(
                            getFragmentManager().beginTransaction(),
                            "ProgressDialog");
                    movieCreateTask.cancel(true);
                    GoogleAnalyticsTracking.track(activity, "uiAction", "share_movie_other_app", "cancel");
                }
            });
            waitDialog.show();
            movieCreateTask.execute();
        }
    }

    /**
     * プログレスバーのダイアログを作成.
     *
     * @return プログレスバーのダイアログ
     */
    private ProgressDialog createDialog() {
        ProgressDialog waitDialog = new ProgressDialog(this);
        waitDialog.setMessage(getString(R.string.converting_movie));
        // Back and outside touches cannot dismiss it, so the Cancel button set in createMovie is
        // the only way to stop the conversion.
        waitDialog.setCancelable(false);
        waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // An empty number format hides the count out of 1000, leaving the bar and the percentage.
        waitDialog.setProgressNumberFormat("");
        waitDialog.setMax(TRIM_PROGRESS_MAX);
        return waitDialog;
    }

    /**
     * ファイルパスからURIを取得.
     * メディアスキャンを行い、その完了を待ってURIを返す.
     *
     * @param context  コンテキスト
     * @param filePath ファイルパス
     * @return URI
     */
    private static Uri getUri(Context context, String filePath) {
        String[] filePaths = new String[]{filePath};
        String[] mimeTypes = new String[]{FileUtil.getMimeType(filePath)};

        // Capacity one is enough because one path is scanned. The scanner callback hands its
        // result to the waiting thread through this queue.
        final BlockingQueue<Uri> queue = new ArrayBlockingQueue<>(1);
        MediaScannerConnection.scanFile(
                context, filePaths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // ArrayBlockingQueue rejects null, so a missing URI is queued as Uri.EMPTY
                        // and mapped back to null below.
                        queue.add(uri != null ? uri : Uri.EMPTY);
                    }
                }
        );

        Uri uri = null;
        try {
            // Blocks until the scan completes, so it must run off the main thread, as it does from
            // doInBackground.
            uri = queue.take();
            if (uri == Uri.EMPTY) {
                uri = null;
            }
        } catch (InterruptedException e) {
            // 意図的なキャンセルなので何もしない
        }
        return uri;
    }


    /**
     * ムービーを他アプリで共有.
     *
     * @param fileUri       ファイルのURI
     * @param destComponent 明示された共有先(nullの場合は選択画面を表示)
     */
    private void share(Uri fileUri, ComponentName destComponent) {
        GoogleAnalyticsTracking.track(this, "uiAction", "share_movie_other_app", "success");

        // Generic video send intent carrying the URI from the media scan.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);

        // With no destination the screen closes and a chooser is shown.
        if (destComponent == null) {
            finish();
            startActivity(Intent.createChooser(intent, getString(R.string.share_movie)));
        } else {
            // A substring test on the class name that only affects tracking.
            if (destComponent.getClassName().contains("youtube")) {
                GoogleAnalyticsTracking.track(this, "uiAction", "post", "post_movie_youtube");
            }
            intent.setComponent(destComponent);
            // ShareActivity is started for a result and this screen stays open, closing later in
            // onActivityResult on RESULT_OK. Any other app receives the intent after this screen
            // finishes.
            if (destComponent.getClassName().equals(ShareActivity.class.getName())) {
                startActivityForResult(intent, 0);
            } else {
                finish();
                startActivity(intent);
            }
        }
    }
}
