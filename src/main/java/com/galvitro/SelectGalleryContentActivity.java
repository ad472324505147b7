/*
 * Lets the user pick a gallery item of a given MIME type and opens it in the matching sphere
 * viewer. startView launches the activity at once, or stores the launch in an
 * OnActivityStartListener while the app is in the background. onResume fires an ACTION_PICK with
 * request code 2 while openedFromAlbumActivity is still true. onActivityResult hands a picked item
 * to StartGallerySphereTask, which gets storage write permission by blocking on a latch that
 * onRequestPermissionsResult releases. It then resolves the file path and content type and starts
 * the movie or image viewer, or reopens the picker on failure.
 */
package com.galvitro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.util.FileUtil;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class SelectGalleryContentActivity extends ThetaBaseActivity {

    private static final String INTENT_KEY_MIME_TYPE = "INTENT_KEY_MIME_TYPE";

    private static final String BUNDLE_KEY_MIME_TYPE = "BUNDLE_KEY_MIME_TYPE";

    /**
     * Cleared on the first activity result, so later resumes, such as returning from a viewer, do
     * not reopen the picker.
     */
    private boolean openedFromAlbumActivity = true;
    private String mimeType;

    private Toast failedToGetContentTypeToast;
    private Toast selectSavedPhotoToast;
    private Toast selectSavedMovieToast;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_gallery_content);

        Intent i = getIntent();
        mimeType = i.getStringExtra(INTENT_KEY_MIME_TYPE);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (openedFromAlbumActivity) {
            selectContent(this, mimeType);
        }
    }

    public static void startView(final Activity activity, final String mimeType) {
        // In the background the launch is kept in the shared onActivityStartListener, replacing
        // any earlier pending launch, until that listener is invoked.
        if (isApplicationForeground(activity)) {
            startSelectGalleryContentView(activity, mimeType);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startSelectGalleryContentView(activity, mimeType);
                }
            };
        }
    }

    private static void startSelectGalleryContentView(Activity activity, String mimeType) {
        Intent i = new Intent(activity, SelectGalleryContentActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance and removes activities above it
        // instead of stacking a second copy.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(INTENT_KEY_MIME_TYPE, mimeType);
        activity.startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        openedFromAlbumActivity = false;

        // Code 2 is the picker request from selectContent; a cancel with code 3 reopens the
        // picker, and any other outcome, including a cancelled pick, closes the activity.
        if (resultCode == RESULT_OK && requestCode == 2) {
            new StartGallerySphereTask(data).execute();
        } else if (resultCode == RESULT_CANCELED && requestCode == 3) {
            selectContent(this, mimeType);
        } else {
            finish();
        }
    }

    private static void selectContent(Activity activity, String mimeType) {
        Intent intent = new Intent();
        intent.setType(mimeType);
        intent.setAction(Intent.ACTION_PICK);
        activity.startActivityForResult(intent, 2);
    }

    /**
     * Get content type by content URI.
     */
    private static String getContentType(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        String type = cr.getType(uri);
        // When the resolver reports no type, the MIME_TYPE column of the first row is read
        // instead; a null cursor leaves the result null.
        if (type == null) {
            String[] projection = {MediaStore.Files.FileColumns.MIME_TYPE};
            Cursor cursor = cr.query(uri, projection, null, null, null);
            if (cursor == null) {
                type = null;
            } else {
                try {
                    cursor.moveToFirst();
                    type = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        }
        return type;
    }

    @Override
    @SuppressLint("ShowToast")
    protected void makeToast() {
        super.makeToast();
        // These toasts are built here and shown later by StartGallerySphereTask on a failed pick.
        failedToGetContentTypeToast =
                Toast.makeText(getApplicationContext(), R.string.err_data_corrupt, Toast.LENGTH_LONG);
        selectSavedPhotoToast =
                Toast.makeText(getApplicationContext(), getString(R.string.select_saved_photo)
                        , Toast.LENGTH_LONG);
        selectSavedMovieToast =
                Toast.makeText(getApplicationContext(), getString(R.string.select_saved_movie)
                        , Toast.LENGTH_LONG);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the MIME type so a recreated activity reopens the picker with the same filter.
        mimeType = savedInstanceState.getString(BUNDLE_KEY_MIME_TYPE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_KEY_MIME_TYPE, mimeType);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Code 3 is the storage request from onPreExecute. When the first permission is storage,
        // or the array is empty, a denial shows checkPermission and finishes, and the latch is
        // released either way so doInBackground stops waiting.
        if (requestCode == 3) {
            if (permissions.length == 0 || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    checkPermission.show();
                    finish();
                }
                countDownLatch.countDown();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private class StartGallerySphereTask extends AsyncTask<Void, Void, Void> {

        private Intent intent;

        private StartGallerySphereTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        protected void onPreExecute() {
            // The latch is created on the main thread before doInBackground runs, and only when a
            // request is made, so the background wait finds it set.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                countDownLatch = new CountDownLatch(1);
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        3);
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        protected Void doInBackground(Void... params) {
            try {
                // Wait until the permission dialog has been answered
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    countDownLatch.await();
                }

                // Checked again after the wait, since the user may have denied the request.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Uri uri = intent.getData();
                    String authority = uri.getAuthority();
                    if (authority != null && authority
                            .equals("com.google.android.apps.photos.contentprovider")) {
                        String[] contentlist = intent.getDataString().split("/");
                        uri = Uri.parse(Uri.decode(contentlist[5]));
                    }
                    String uriType = getContentType(SelectGalleryContentActivity.this, uri);

                    String path = FileUtil.getFilePath(SelectGalleryContentActivity.this, uri);
                    // A null path means no local file was found; the hint names photos when the
                    // requested type is image/jpeg and movies otherwise, then the picker is shown
                    // again.
                    if (path == null) {
                        if (mimeType.equals("image/jpeg")) {
                            selectSavedPhotoToast.show();
                        } else {
                            selectSavedMovieToast.show();
                        }
                        selectContent(SelectGalleryContentActivity.this, mimeType);
                    } else {
                        File file = new File(path);
                        // Types are matched by prefix: mp4 and mpeg video goes to the movie viewer
                        // by URI, JPEG goes to the gallery viewer by file path, and anything else
                        // reopens the picker.
                        if (uriType == null || file == null || !file.exists()) {
                            failedToGetContentTypeToast.show();
                            selectContent(SelectGalleryContentActivity.this, mimeType);
                        } else if (uriType.startsWith("video/mp4")
                                || uriType.startsWith("video/mpeg")) {
                            MovieSphereViewActivity.startFromGallery(SelectGalleryContentActivity.this, uri);
                        } else if (uriType.startsWith("image/jpeg")) {
                            GallerySphereViewActivity.startViewWithGallery(SelectGalleryContentActivity.this,
                                    path);
                        } else {
                            failedToGetContentTypeToast.show();
                            selectContent(SelectGalleryContentActivity.this, mimeType);
                        }
                    }
                } else {
                    // Permission was still missing after the wait, so only the hint is shown here.
                    checkPermission.show();
                }
            } catch (InterruptedException e) {
            }

            return null;
        }
    }

}
