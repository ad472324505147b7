/*
 * Builds square little-planet thumbnails for photos, one photo per service intent. onHandleIntent
 * asks DBAdapter for photos still needing one and passes only the first to registLittlePlanet,
 * which hands that photo's image file to ImageUtility.generateLittlePlanet with a listener. The
 * listener writes the bitmap as a JPEG into app-private storage, records the new name on the photo
 * row and then starts this service again, so the queue drains one photo at a time until the query
 * comes back empty. create renders the same way but returns the bitmap instead of storing it.
 */
package com.galvitro.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.eventlistener.OnGenerateLittlePlanetListener;
import com.galvitro.util.ImageUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * generate little-planet service
 */
public class LittlePlanet extends IntentService {

    final static private String TAG = "LittlePlanet";

    /**
     * Passed as both width and height, so every thumbnail is 210 by 210 pixels.
     */
    final private static int LITTLE_PLANET_THUMB_SIDE_LENGTH = 210;

    private List<Photo> circleThumbsInApp;

    /**
     * constructor
     */
    public LittlePlanet() {
        // IntentService names its worker thread with this, and onHandleIntent runs there one
        // intent at a time.
        super("THETA360 LittlePlanet IntentService");
        Log.i(TAG, "LittlePlanet Service Start");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "WorkQueue Set");

        DBAdapter dbAdapter = new DBAdapter(this);

        circleThumbsInApp = dbAdapter.selectCircleThumbInApp();

        // An empty list ends the chain, because nothing is generated and so no listener restarts
        // the service.
        if (!circleThumbsInApp.isEmpty()) {
            registLittlePlanet(circleThumbsInApp.get(0));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "LittlePlanet Service End : onDestroy");
    }

    public static Bitmap create(File equiFile) throws IOException {
        // The listener runs inside generateLittlePlanet, so this reference carries its bitmap out;
        // the result is null if the listener was not called before the call returned.
        final AtomicReference<Bitmap> bitmapRef = new AtomicReference<>();
        ImageUtility.generateLittlePlanet(equiFile, LITTLE_PLANET_THUMB_SIDE_LENGTH, LITTLE_PLANET_THUMB_SIDE_LENGTH, new OnGenerateLittlePlanetListener() {
            @Override
            public void onCreate(String imageFilePath, Bitmap bitmap) {
                bitmapRef.set(bitmap);
            }
        });
        return bitmapRef.get();
    }


    private void registLittlePlanet(Photo item) {
        final OnGenerateLittlePlanetListener onGenerateLittlePlanetListener = new OnGenerateLittlePlanetListener() {
            @Override
            public void onCreate(String imageFilePath, Bitmap bitmap) {
                FileOutputStream fileOutputStream = null;
                // Keeps the part after the last slash, e.g. "/dcim/R001.JPG" gives "R001.JPG"; a
                // path with no slash is kept whole.
                String fileName = imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1);

                // This return comes before the try, so no restart is requested for a null bitmap.
                if (bitmap == null) {
                    Log.d(TAG, fileName + "'s little-planet bmp is null.");
                    return;
                }

                try {
                    DBAdapter dbAdapter = new DBAdapter(getApplicationContext());
                    // Looks the row up by full path first, then by bare file name; if both miss,
                    // only the restart in finally runs.
                    Photo photo = dbAdapter.select(imageFilePath, null, null);
                    if (photo == null) {
                        photo = dbAdapter.select(fileName, null, null);
                        if (photo == null) {
                            Log.d(TAG, "It was deleted already.");
                            return;
                        }
                    }

                    // check if it is littleplaneted already
                    String thumbName = photo.getAppThumbFileName();
                    String cameraThumbName = photo.getCameraThumbFileName();
                    if (thumbName != null && thumbName.startsWith("little_planet_thumbs_")) {
                        Log.d(TAG, "It is a little-planet already.");
                        return;
                    }

                    // Base name is the existing app thumb name, else the camera thumb name, else
                    // the image file name.
                    if (thumbName == null && cameraThumbName == null) {
                        thumbName = fileName;
                    } else if (thumbName == null) {
                        thumbName = cameraThumbName;
                    }

                    // E.g. "camera_thumbs_R001.JPG" becomes "little_planet_thumbs_R001.JPG"; this
                    // prefix is what the check above uses to skip finished photos.
                    thumbName = "little_planet_thumbs_" + thumbName.replace("camera_thumbs_", "");

                    fileOutputStream = openFileOutput(thumbName, MODE_PRIVATE);
                    // The row is saved only when compression reports success, so a failed write
                    // leaves the old thumb name on the photo.
                    boolean isOutputSucceeded = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    if (isOutputSucceeded) {
                        photo.setAppThumbFileName(thumbName);
                        dbAdapter.save(photo);
                        Log.d(TAG, "It had LittlePlaneted.");
                    } else {
                        Log.d(TAG, "Can not save bmp.");
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                } catch (FileNotFoundException e) {
                    Log.d(TAG, "generateLittlePlanet::onCreate::FileNotFoundException...");
                } catch (IOException e) {
                    Log.d(TAG, "generateLittlePlanet::onCreate::IOException...");
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        } catch (IOException e) {
                            Log.d(TAG, "Stream flush or close is failed.");
                        }
                    }
                    // Runs on every path inside the try, including skips and I/O errors, which
                    // queues the next intent and so the next photo.
                    startService(new Intent(getBaseContext(), LittlePlanet.class));
                }
            }
        };
        try {
            File imageFile = item.getImageFile(getApplicationContext());

            // A missing image file generates nothing, so its listener never fires and the chain
            // stops here.
            if (imageFile != null && imageFile.exists()) {
                ImageUtility.generateLittlePlanet(imageFile, LITTLE_PLANET_THUMB_SIDE_LENGTH, LITTLE_PLANET_THUMB_SIDE_LENGTH, onGenerateLittlePlanetListener);
            }
        } catch (IOException | OutOfMemoryError e) {
            Log.e(TAG, "failed to generate littleplanet");
        }
    }

}
