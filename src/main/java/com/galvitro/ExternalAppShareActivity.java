/*
 * Receives a shared item and opens it in the sphere viewer. It first makes sure write-storage
 * permission is granted, requesting it on API 23 and above with request code 4. Once the
 * permission is held, extViewStart reads the stream URI, turns its path into canonical form, and
 * rejects any path inside this application's data directory. It then passes the path to
 * ExternalApplicationSphereViewActivity and finishes. Every exit path, whether a missing URI, a
 * rejected path or a denied permission, ends in finish.
 */
package com.galvitro;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

/**
 * External app share activity
 */
public class ExternalAppShareActivity extends ThetaBaseActivity {

    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_external_app_share);

        // Below API 23, permissions are granted at install time, so the check is skipped and the
        // viewer starts directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            Build.VERSION version = new Build.VERSION();

            if (version.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
                // Request WRITE_EXTERNAL_STORAGE permission
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        4);
            }

        } else {
            extViewStart();
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 4:

                // An empty permissions array, which a cancelled request can return, still falls
                // through to checking the real permission state.
                if (permissions.length == 0 || android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                    if ((checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) ) {

                        extViewStart();

                    } else {
                        //permission false
                        checkPermission.show();
                        finish();
                    }
                }
                break;
        }
    }

    private void extViewStart() {
        // Without a stream extra there is nothing to show, so the activity just closes.
        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            finish();
            return;
        }
        // If getPath returns null, the check is skipped and a null path is passed on to the
        // viewer.
        String imageFilePath = uri.getPath();
        if (imageFilePath != null) {
            imageFilePath = resolveSharedFilePath(imageFilePath);
            if (imageFilePath == null) {
                finish();
                return;
            }
        }
        ExternalApplicationSphereViewActivity.startView(this, imageFilePath);
        finish();

    }

    /**
     * Returns the canonical form of a shared file path, or null if it points into this application's data directory.
     */
    private String resolveSharedFilePath(String path) {
        try {
            // Canonical form resolves ".." and symbolic links before comparing, so a path that
            // only reaches the data directory through them is still caught.
            String canonicalPath = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Checking for equality or for the directory plus a separator avoids matching sibling
            // names. Example: with dataDir "/d/app", "/d/app/x" is rejected but "/d/app2/x" is
            // allowed.
            if (canonicalPath.equals(dataDir) || canonicalPath.startsWith(dataDir + File.separator)) {
                return null;
            }
            return canonicalPath;
        } catch (IOException e) {
            // A path that cannot be resolved is treated as rejected, and the caller then finishes.
            return null;
        }
    }
}
