/*
 * Opening screen. On a fresh launch with no boot flag stored, a background task copies each file
 * in the "samples" asset folder to private storage, records each as a Photo in the database, marks
 * the boot flag and then starts the LittlePlanet service. Each resume waits about one second and
 * then opens the timeline or app album screen, chosen by preference. It then connects to the
 * service and queries the camera state to start shooting unless a plugin is running, and finishes
 * itself. Both tasks read the preferences held in pref.
 */
package com.galvitro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.lib.http.entity.State;
import com.galvitro.service.LittlePlanet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This activity displays the opening screen.
 */
public class TitleActivity extends ThetaBaseActivity {

    /**
     * PREF_BOOT_FLAG holds PREF_DEFAULT until the sample copy has run, then PREF_INITIALIZED.
     */
    private static final String PREF_DEFAULT = "first";

    private static final String PREF_INITIALIZED = "initialized";

    private static final String PREF_BOOT_FLAG = "boot";

    private static final String TAG = "TitleActivity";

    private static final int DEFAULT_BUFFER_SIZE = 1024;

    private static final String SAMPLE_IMAGE_FOLDER = "samples";

    /**
     * Set in onCreate only on a fresh launch and read by both tasks.
     */
    private SharedPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);

        // An intent flagged FLAG_ACTIVITY_BROUGHT_TO_FRONT closes the splash at once, and none of
        // the setup below runs.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            pref = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
            // On a fresh install the key is missing, so the default "first" is returned and the
            // samples are copied. Once the task writes "initialized", later launches skip it.
            if (pref.getString(PREF_BOOT_FLAG, PREF_DEFAULT).equals(PREF_DEFAULT)) {
                new CreateSampleTask().execute();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first.
        new ShowSplashTask().execute();

    }

    private class CreateSampleTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... param) {

            try {
                DBAdapter dbAdapter = new DBAdapter(TitleActivity.this);

                // A null or empty listing skips the copy, but the boot flag below is still
                // written.
                String[] fileList = getResources().getAssets().list(SAMPLE_IMAGE_FOLDER);

                if (fileList != null && fileList.length > 0) {

                    AssetManager assetManager = getResources().getAssets();
                    InputStream input = null;
                    FileOutputStream output = null;

                    for (String filename : fileList) {
                        try {
                            input = assetManager.open(SAMPLE_IMAGE_FOLDER + "/" + filename);
                            output = openFileOutput(filename, MODE_PRIVATE);
                            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];

                            int readData;
                            // Copies in 1024-byte chunks until read returns -1. For example, a
                            // 2500-byte file is written as 1024, 1024 and 452 bytes.
                            while (true) {
                                readData = input.read(buf);
                                if (-1 != readData) {
                                    output.write(buf, 0, readData);
                                } else {
                                    break;
                                }
                            }

                            Photo photo = new Photo();
                            photo.setImageFilePath(filename);
                            photo.setCaptureDate("2017-08-31T00:00:00+0000");
                            photo.setObjectFormat("JPG");

                            // Saved only after a full copy, so a file whose copy throws
                            // IOException gets no database record and the loop moves on.
                            dbAdapter.save(photo);

                        } catch (IOException e) {
                        } finally {
                            try {
                                if (input != null) {
                                    input.close();
                                }
                                if (output != null) {
                                    output.close();
                                }
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            } catch (IOException e) {
            }

            // Written even when listing or copying failed, so the copy is not retried on later
            // launches. commit blocks, which is fine on this worker thread.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREF_BOOT_FLAG, PREF_INITIALIZED);
            editor.commit();

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Runs on the main thread once the samples and flag are in place, so the service
            // starts only on the first launch.
            startService(new Intent(getBaseContext(), LittlePlanet.class));
        }
    }

    private class ShowSplashTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... param) {

            try {
                // 1 × SECOND_IN_MILLIS is 1000 ms on a worker thread, which keeps the splash up
                // for about a second. An interruption is only logged.
                Thread.sleep(1 * DateUtils.SECOND_IN_MILLIS);
            } catch (InterruptedException e) {
                Log.e("ShowSplashTask", "Thread.sleep error", e);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isConnectedOsc) {
            // Defaults to true, so the timeline album opens on the first run.
            boolean hasShownTimelineLastTime = pref.getBoolean("SHARED_PREFERENCE_KEY_HAS_SHOWN_TIMELINE_LAST_TIME", true);
            if (hasShownTimelineLastTime) {
                TimelineAlbumActivity.startView(TitleActivity.this);
            } else {
                AppAlbumActivity.startView(TitleActivity.this);
            }
            ThetaApplication app = ThetaApplication.getInstance();
            app.startServiceConnection(new ThetaApplication.ServiceConnectListener() {
                @Override
                public void onConnected() {
                    GetStateAsyncTask getStateAsyncTask = new GetStateAsyncTask(getApplicationContext(),
                            new GetStateAsyncTask.CallBackTask() {
                                @Override
                                public void onComplete(State state) {
                                    if (!state.isPluginRunning()) {
                                        ShootingActivityHandler.startShootingActivity(TitleActivity.this, null);
                                    }
                                }

                                @Override
                                public void onError(ThetaCommandResult aThetaCommandResult) {
                                    Log.d(TAG, "failedToGetState");
                                }
                            });
                    // THREAD_POOL_EXECUTOR lets the state query run in parallel instead of queuing
                    // behind other AsyncTasks on the default serial executor.
                    getStateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onDisconnected() {
                }
            });

            // The splash closes right after the album screen launches, without waiting for the
            // service connection. The connection and state callbacks still use this activity as
            // their launch context.
            finish();
        }
    }

}
