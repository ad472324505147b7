/*
 * Shows the app's version and a list of third-party license rows, each opening a separate license
 * screen with text loaded from a bundled asset file. In onCreate, one click listener per library
 * reads that library's asset through getLicenseText and passes a title and the text to
 * LicenseActivity.startView. The static startView either launches this screen immediately or, when
 * the app is not in the foreground, stores a listener in the shared onActivityStartListener field
 * so the launch happens later. A failed asset read yields the NO_LICENSE_FILE placeholder rather
 * than an exception.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.galvitro.eventlistener.OnActivityStartListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppInfoActivity extends SettingTabBaseActivity {

    private static final String LICENSE_FOLDER_NAME = "license";
    /**
     * Returned by getLicenseText in place of the text when opening, reading or closing the asset
     * throws an Exception, so the license screen shows this string instead.
     */
    private static final String NO_LICENSE_FILE = "no-license-file";
    /**
     * Each file name below is read by exactly one row's click listener and must match a file under
     * the license asset folder.
     */
    private static final String LICENSE_FILE_TWITTER4J = "twitter4j.txt";
    private static final String LICENSE_FILE_FACEBOOK_SDK = "facebookSDK.txt";
    private static final String LICENSE_FILE_MP4PARSER = "mp4parser.txt";
    private static final String LICENSE_FILE_ASPECTJ = "aspectj.txt";
    private static final String LICENSE_FILE_GSON = "gson.txt";
    private static final String LICENSE_FILE_AWS_MOBILE_SDK = "awsSDK.txt";
    private static final String LICENSE_FILE_SUPPORT_APPCOMPAT_V7 = "support-appcompat-v7.txt";
    private static final String LICENSE_FILE_SUPPORT_MULTIDEX = "support-multidex.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so any view lookups made during the base
        // class's onCreate already find this screen's views.
        setContentView(R.layout.activity_app_info);

        super.onCreate(savedInstanceState);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        TextView version = (TextView) findViewById(R.id.version);
        // The version label comes from the application singleton's version name.
        version.setText(ThetaApplication.getInstance().getVersionName());

        //Twitter4J
        View.OnClickListener twitter4jOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The asset is read on every tap, not once at creation, so the file contents are
                // only loaded when a row is opened.
                String title = getString(R.string.text_twitter4j);
                String text = getLicenseText(LICENSE_FILE_TWITTER4J);
                LicenseActivity.startView(AppInfoActivity.this, title, text);
            }
        };

        // Each row uses the same string for its label and for the license screen title, so
        // changing one string resource changes both.
        makeSettingRow(
                    R.id.license_row_twitter4j,
                    getString(R.string.text_twitter4j),
                    null,
                    twitter4jOnClickListener,
                    null,
                    SettingRowStatus.CHECKBOX_INVISIBLE
                );


        //Facebook SDK
        View.OnClickListener facebookOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.text_facebook_sdk);
                String text = getLicenseText(LICENSE_FILE_FACEBOOK_SDK);
                LicenseActivity.startView(AppInfoActivity.this, title, text);
            }
        };

        makeSettingRow(
                R.id.license_row_facebook_sdk,
                getString(R.string.text_facebook_sdk),
                null,
                facebookOnClickListener,
                null,
                SettingRowStatus.CHECKBOX_INVISIBLE
        );

        //Mp4Parser
        View.OnClickListener mp4parserOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.text_mp4parser);
                String text = getLicenseText(LICENSE_FILE_MP4PARSER);
                LicenseActivity.startView(AppInfoActivity.this, title, text);
            }
        };

        makeSettingRow(
                R.id.license_row_mp4parser,
                getString(R.string.text_mp4parser),
                null,
                mp4parserOnClickListener,
                null,
                SettingRowStatus.CHECKBOX_INVISIBLE
        );

        //aspectj
        View.OnClickListener aspectjOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.text_aspectj);
                String text = getLicenseText(LICENSE_FILE_ASPECTJ);
                LicenseActivity.startView(AppInfoActivity.this, title, text);
            }
        };

        makeSettingRow(
                R.id.license_row_aspectj,
                getString(R.string.text_aspectj),
                null,
                aspectjOnClickListener,
                null,
                SettingRowStatus.CHECKBOX_INVISIBLE
        );

        //gson
        View.OnClickListener gsonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.text_gson);
                String text = getLicenseText(LICENSE_FILE_GSON);
                LicenseActivity.startView(AppInfoActivity.this, title, text);
            }
        };

        makeSettingRow(
                R.id.license_row_gson,
                getString(R.string.text_gson),
                null,
                gsonOnClickListener,
                null,
                SettingRowStatus.CHECKBOX_INVISIBLE
        );

        //AWS MOBILE SDK
        View.OnClickListener awsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the rows above: the string resource is the title and the file
                // constant selects the asset.
                String title = getString(R.string.text_aws_sdk);
                String text = getLicenseText(LICENSE_FILE_AWS_MOBILE_SDK);
                LicenseActivity.startView(AppInfoActivity.this, title, text);
            }
        };

        makeSettingRow(
                R.id.license_row_aws_sdk,
                getString(R.string.text_aws_sdk),
                null,
                awsOnClickListener,
                null,
                SettingRowStatus.CHECKBOX_INVISIBLE
        );

        //Support-appcompat-v7
        View.OnClickListener appcompatOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.text_support_appcompat_v7);
                String text = getLicenseText(LICENSE_FILE_SUPPORT_APPCOMPAT_V7);
                LicenseActivity.startView(AppInfoActivity.this, title, text);
            }
        };

        makeSettingRow(
                R.id.license_row_support_appcompat_v7,
                getString(R.string.text_support_appcompat_v7),
                null,
                appcompatOnClickListener,
                null,
                SettingRowStatus.CHECKBOX_INVISIBLE
        );

        //Support-multidex
        View.OnClickListener multidexOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.text_support_multidex);
                String text = getLicenseText(LICENSE_FILE_SUPPORT_MULTIDEX);
                LicenseActivity.startView(AppInfoActivity.this, title, text);
            }
        };

        // Last row; adding a library means adding a file constant, a listener and a row with a
        // matching id in the layout.
        makeSettingRow(
                R.id.license_row_support_multidex,
                getString(R.string.text_support_multidex),
                null,
                multidexOnClickListener,
                null,
                SettingRowStatus.CHECKBOX_INVISIBLE
        );
    }

    /**
     * Launches only when the app is in the foreground; otherwise the launch is deferred until the
     * base class invokes the stored listener.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startViewAppInfo(activity);
        } else {
            // The listener sits in a single shared static field, so a second deferred call
            // replaces the first and only the latest activity is used for the launch.
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewAppInfo(activity);
                }
            };
        }
    }

    private static void startViewAppInfo(final Activity activity) {
        Intent intent = new Intent(activity, AppInfoActivity.class);
        // With both flags, an existing instance of this screen in the task is brought to the top,
        // with activities above it cleared, and it receives the intent instead of a second copy
        // being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Reads the asset line by line and rebuilds it with "\n" after every line, so a file with
     * lines "a" and "b" returns "a\nb\n" and an empty file returns "".
     */
    private String getLicenseText(String filename) {
        InputStream is = null;
        BufferedReader br = null;
        String text = "";
        try {
            is = getAssets().open(LICENSE_FOLDER_NAME + "/" + filename);
            br = new BufferedReader(new InputStreamReader(is));
            String str = br.readLine();
            while (str != null) {
                // String concatenation in the loop creates a new string per line, which is fine
                // for short license files.
                text += str + "\n";
                str = br.readLine();
            }
        } catch (Throwable t) {
            // On failure both streams are closed before the error is handled, so the asset is not
            // left open.
            try {
                if (is != null) {
                    is.close();
                }
                if (br != null) {
                    br.close();
                }
                // Rethrowing routes any Exception from the read, or from the closes just above,
                // into the catch below, which turns it into the placeholder.
                throw t;
            } catch (Exception e) {
                return NO_LICENSE_FILE;
            }
        }

        // On success the streams are closed here; a failure while closing also returns the
        // placeholder, discarding text already read.
        try {
            if (is != null) {
                is.close();
            }
            if (br != null) {
                br.close();
            }
        } catch (Exception e) {
            return NO_LICENSE_FILE;
        }


        return text;
    }
}
