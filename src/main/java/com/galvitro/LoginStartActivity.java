/*
 * Shows the terms agreement and two login rows, Facebook and Twitter, which are usable only while
 * the terms checkbox is ticked. Each row passes this screen's redirectPath and redirectParams
 * extras on to LoginActivity.startView together with its SNS. startView and startViewLogin open
 * this screen with those same extras, deferring the launch through onActivityStartListener when
 * the app is not in the foreground.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvitro.eventlistener.OnActivityStartListener;

import java.util.HashMap;

public class LoginStartActivity extends SettingTabBaseActivity {

    /**
     * These use the same key strings as LoginActivity's extras, so the redirect data keeps its
     * names through both screens.
     */
    private static final String EXTRA_NAME_REDIRECT_PATH = "redirectPath";
    private static final String EXTRA_NAME_REDIRECT_PARAMS = "redirectParams";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate runs with these
        // views already in place.
        setContentView(R.layout.activity_login_start);

        super.onCreate(savedInstanceState);

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView textTermsConfirm = (TextView) findViewById(R.id.textview_agreement);
        textTermsConfirm.setMovementMethod(LinkMovementMethod.getInstance());
        // The terms URL is the protocol, host and terms path joined together. It is formatted into
        // the agreement text and rendered as HTML, and LinkMovementMethod makes its link tappable.
        String termUrl = getString(R.string.server_protocol) + getString(R.string.server_webhost) + getString(R.string.uri_theta_terms_of_use);
        textTermsConfirm.setText(Html.fromHtml(String.format(getString(R.string.text_agreement),termUrl)));

        final View.OnClickListener facebookOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The extras are read when the row is tapped, so they come from whatever intent
                // the activity holds at that moment.
                Intent intent = getIntent();
                String redirectPath = intent.getStringExtra(EXTRA_NAME_REDIRECT_PATH);
                HashMap<String, String> redirectParams = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_NAME_REDIRECT_PARAMS);

                LoginActivity.startView(LoginStartActivity.this, LoginActivity.LoginSns.FACEBOOK, redirectPath, redirectParams);
            }
        };

        final View.OnClickListener twitterOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = getIntent();
                String redirectPath = intent.getStringExtra(EXTRA_NAME_REDIRECT_PATH);
                HashMap<String, String> redirectParams = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_NAME_REDIRECT_PARAMS);

                LoginActivity.startView(LoginStartActivity.this, LoginActivity.LoginSns.TWITTER, redirectPath, redirectParams);
            }
        };

        final CheckBox checkTermConfirm = (CheckBox) findViewById(R.id.check_terms_confirm);
        // The rows are first built from the checkbox's current state and then rebuilt on every
        // checkbox click, so ticking and unticking toggles both rows together.
        setSNSLogin(checkTermConfirm.isChecked(), facebookOnclickListener, twitterOnclickListener);
        checkTermConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSNSLogin(checkTermConfirm.isChecked(), facebookOnclickListener, twitterOnclickListener);
            }
        });
    }

    private void setSNSLogin(boolean isConfirmed, View.OnClickListener facebookAction, View.OnClickListener twitterAction) {

        SettingRowStatus status;
        // A ticked box gives CHECKBOX_INVISIBLE and an unticked one gives DISABLED. Both rows
        // always get the same status, so neither SNS can be used alone before agreement.
        if (isConfirmed) {
            status = SettingRowStatus.CHECKBOX_INVISIBLE;
        } else {
            status = SettingRowStatus.DISABLED;
        }
        makeSettingRow(R.id.login_row_facebook, getString(R.string.text_login_with_facebook), null, facebookAction, R.drawable.appicon_fb, status);
        makeSettingRow(R.id.login_row_twitter, getString(R.string.text_login_with_twitter), null, twitterAction, R.drawable.appicon_tw, status);
    }

    public static void startView(Activity activity, String redirectPath, HashMap<String, String> redirectParams) {

        if (isApplicationForeground(activity)) {
            startViewLogin(activity, redirectPath, redirectParams);
        } else {

            // A deferred launch replaces any start already pending in the shared listener and runs
            // only when onStartActivity is called.
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewLogin(activity, redirectPath, redirectParams);
                }
            };
        }
    }

    public static void startViewLogin(Activity activity, String redirectPath, HashMap<String, String> redirectParams) {
        final Intent intent = new Intent(activity, LoginStartActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_NAME_REDIRECT_PATH, redirectPath);
        // Unlike LoginActivity.startViewLogin, this puts the params extra even when it is null.
        // The screen starts with request code 8.
        intent.putExtra(EXTRA_NAME_REDIRECT_PARAMS, redirectParams);
        activity.startActivityForResult(intent, 8);
    }
}
