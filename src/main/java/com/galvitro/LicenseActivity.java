/*
 * Shows a license title and body that arrive as intent extras. startView is the entry point: it
 * opens the screen at once when the app is in the foreground, and otherwise parks the launch in
 * the shared static onActivityStartListener. startViewLicense builds the intent with the two extra
 * keys that onCreate later reads back into the two text views.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.galvitro.eventlistener.OnActivityStartListener;

public class LicenseActivity extends ThetaBaseActivity {
    /**
     * These keys are shared by startViewLicense, which writes them, and onCreate, which reads
     * them. Changing the string on only one side leaves the views empty.
     */
    private static final String INTENT_KEY_LICENSE_TITLE = "INTENT_KEY_LICENSE_TITLE";
    private static final String INTENT_KEY_LICENSE_TEXT = "INTENT_KEY_LICENSE_TEXT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license);

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing extra yields null, which setText shows as empty text.
        String licenseTitle = getIntent().getStringExtra(INTENT_KEY_LICENSE_TITLE);
        String licenseText = getIntent().getStringExtra(INTENT_KEY_LICENSE_TEXT);
        TextView titleView = (TextView) findViewById(R.id.license_title);
        titleView.setText(licenseTitle);
        TextView textView = (TextView) findViewById(R.id.license_text);
        textView.setText(licenseText);
    }

    public static void startView(Activity activity, final String licenseTitle, final String licenseText) {
        if (isApplicationForeground(activity)) {
            startViewLicense(activity, licenseTitle, licenseText);
        } else {
            // Assigning the static listener replaces any launch already pending in it, so only the
            // latest deferred request survives. Nothing starts until something calls
            // onStartActivity.
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewLicense(activity, licenseTitle, licenseText);
                }
            };
        }
    }

    private static void startViewLicense(Activity activity, String licenseTitle, String licenseText) {
        Intent intent = new Intent(activity, LicenseActivity.class);
        // With CLEAR_TOP, an existing LicenseActivity in the task is reused and the activities
        // above it are cleared, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(INTENT_KEY_LICENSE_TITLE, licenseTitle);
        intent.putExtra(INTENT_KEY_LICENSE_TEXT, licenseText);
        activity.startActivity(intent);
    }
}
