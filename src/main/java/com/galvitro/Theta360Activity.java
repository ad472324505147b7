/*
 * Shows the gallery site of the configured server in a WebView and decides, for each navigation,
 * whether the URL stays in the WebView or goes to an external app. onCreate builds the URL prefix
 * lists from string resources, then sets up two clients: one drives the progress bar, the other
 * routes URLs and shows or hides the floating shooting button. onCreate ends by loading the
 * gallery top page. startView and startViewTheta360 launch or reuse the activity with an extra
 * that onStart uses once to reset and reload the top page. onNewIntent keeps that extra visible to
 * onStart.
 */
package com.galvitro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galvitro.eventlistener.OnActivityStartListener;

/**
 * This activity displays the "リコー　シータ360°" tab.
 */
public class Theta360Activity extends Theta360TabBaseActivity {

    /**
     * Assigned in onCreate and used by both clients, onStart, onDestroy and onKeyDown, so every
     * later use depends on onCreate having run.
     */
    private WebView theta360WebView;

    /**
     * Prefixes of URLs allowed to load inside the WebView: the app's server plus fixed social
     * login, sharing and widget hosts. It is filled in onCreate because the server part comes from
     * string resources.
     */
    String URL_WHITE_LIST[];
    String URL_SINGLEVIEW_LIST[];
    String URL_MOVIE;
    String URL_SIGN_OUT;
    String URL_FACEBOOK_LIKE_BUTTON;
    String URL_FACEBOOK_TOP_BOTTOM_ICON_BUTTON;
    /**
     * Boolean intent extra key. When it is true, onStart clears the WebView cache and history and
     * reloads the gallery top page once.
     */
    static final String SHOULD_ROAD_TOP_PAGE = "should_load_top_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        URL_WHITE_LIST = new String[]{
                getString(R.string.server_protocol) + getString(R.string.server_webhost),
                "https://platform.twitter.com/widgets/",
                "https://www.facebook.com/",
                "https://m.facebook.com/",
                "https://staticxx.facebook.com/",
                "https://api.twitter.com/oauth/",
                "https://twitter.com/intent/",
                "https://api.twitter.com/login/error"
        };
        URL_SINGLEVIEW_LIST = new String[]{
                getString(R.string.server_protocol) + getString(R.string.server_webhost) + "/spheres",
                getString(R.string.server_protocol) + getString(R.string.server_webhost) + "/s"
        };
        URL_MOVIE = getString(R.string.server_protocol) + getString(R.string.server_webhost) + "/m";
        URL_SIGN_OUT = getString(R.string.server_protocol) + getString(R.string.server_webhost) + "/sign_out";
        URL_FACEBOOK_LIKE_BUTTON = "https://m.facebook.com/dialog/plugin.optin";
        URL_FACEBOOK_TOP_BOTTOM_ICON_BUTTON = "https://www.facebook.com/ricoh.theta";
        setContentView(R.layout.activity_theta360);
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        theta360WebView = (WebView) findViewById(R.id.theta360_webView);
        final ImageView floatingShootingButton = (ImageView) findViewById(R.id.imageView_floating_shooting_button);
        final ProgressBar theta360LoadBar = (ProgressBar) findViewById(R.id.theta360_load_bar);

        WebChromeClient theta360WebChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress is forwarded only when the WebView has both a current and an original
                // URL, so updates that arrive before a page has a URL are ignored.
                if (view.getUrl() != null && view.getOriginalUrl() != null) {
                    theta360LoadBar.setProgress(progress);
                }
            }
        };

        WebViewClient theta360WebViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Cookies are cleared first, and the sign-out URL then falls through the routing
                // below. It starts with the server prefix, the first whitelist entry, so it
                // returns false and still loads in the WebView with the session gone.
                if (url.startsWith(URL_SIGN_OUT)) {
                    clearCookie();
                }

                // Checked before the whitelist because movie URLs share the server prefix and
                // would otherwise load inside. Matching is by prefix, so any URL beginning with
                // server + "/m" opens in an external viewer.
                if (url.startsWith(URL_MOVIE)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                } else if (url.startsWith(URL_FACEBOOK_LIKE_BUTTON) || url.startsWith(URL_FACEBOOK_TOP_BOTTOM_ICON_BUTTON)) {
                    // The button's own target is not opened. Instead the last entry of the
                    // back/forward list goes to an external viewer, and the WebView page is
                    // reloaded.
                    WebBackForwardList history = theta360WebView.copyBackForwardList();
                    int maxIndex = history.getSize() - 1;
                    String previousUrl = history.getItemAtIndex(maxIndex).getUrl();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(previousUrl));
                    startActivity(intent);
                    theta360WebView.reload();

                } else {
                    // Returning false lets the WebView load the URL itself. For example, any path
                    // on the server host passes through the first entry.
                    for (String whiteUrl : URL_WHITE_LIST) {
                        if (url.startsWith(whiteUrl)) {
                            return false;
                        }
                    }
                    // Any other URL leaves the WebView: loading stops, the URL goes to an app that
                    // handles ACTION_VIEW, and returning true keeps the WebView from loading it.
                    // If no app handles it, the tap does nothing.
                    theta360WebView.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app can open this URL.
                    }
                    return true;
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Example: server + "/s/abc" matches the second entry, so the shooting button
                // hides, while any other page shows it. The load bar is shown in both paths and
                // hidden again in onPageFinished.
                for (String singleViewURL : URL_SINGLEVIEW_LIST) {
                    if (url.startsWith(singleViewURL)) {
                        floatingShootingButton.setVisibility(View.INVISIBLE);
                        theta360LoadBar.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                floatingShootingButton.setVisibility(View.VISIBLE);
                theta360LoadBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This also makes the WebView visible again after a nav-bar touch hid it.
                theta360WebView.setVisibility(View.VISIBLE);
                theta360LoadBar.setVisibility(View.GONE);
            }
        };
        theta360WebView.setWebChromeClient(theta360WebChromeClient);
        theta360WebView.setWebViewClient(theta360WebViewClient);
        theta360WebView.getSettings().setJavaScriptEnabled(true);
        theta360WebView.loadUrl(getString(R.string.server_protocol) + getString(R.string.server_webhost) + getString(R.string.theta360_gallery_top));

        LinearLayout navBarDeviceImage = (LinearLayout) findViewById(R.id.linear_layout_nav_bar_device_image);
        navBarDeviceImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the WebView as soon as this tab is touched, and the setting tab below does
                // the same. Returning false leaves the event to other handlers.
                theta360WebView.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        LinearLayout navBarSetting = (LinearLayout) findViewById(R.id.linear_layout_nav_bar_setting);
        navBarSetting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                theta360WebView.setVisibility(View.INVISIBLE);
                return false;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent in onStart reads the extra from this launch
        // rather than the first one.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The extra is removed after use, so later onStart calls, such as a return from an
        // external viewer, keep the current page instead of reloading the top.
        if (this.getIntent().getBooleanExtra(SHOULD_ROAD_TOP_PAGE, false)) {
            theta360WebView.clearCache(true);
            theta360WebView.clearHistory();
            theta360WebView.loadUrl(getString(R.string.server_protocol) + getString(R.string.server_webhost) + getString(R.string.theta360_gallery_top));
            this.getIntent().removeExtra(SHOULD_ROAD_TOP_PAGE);
        }
        theta360WebView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        theta360WebView.clearCache(true);
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;

        // Back steps through WebView history while there is any; only at its start does the key
        // reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && theta360WebView.canGoBack()) {
            theta360WebView.goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    private void clearCookie() {
        // API 21 and later remove cookies through CookieManager and flush them to storage. Older
        // versions wrap the removal in a CookieSyncManager sync.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            final CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncMngr.startSync();

            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();

            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Launches now when the app is in the foreground. Otherwise the launch is parked in the static
     * onActivityStartListener, replacing any launch already stored there.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startViewTheta360(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewTheta360(activity);
                }
            };
        }
    }

    private static void startViewTheta360(Activity activity) {
        Intent intent = new Intent(activity, Theta360Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //同一スタック内でこのActivityより上にあるActivityを取り除く。
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With SINGLE_TOP and CLEAR_TOP, an existing instance receives this intent through
        // onNewIntent, and the extra makes onStart reset the WebView and reload the top page.
        intent.putExtra(SHOULD_ROAD_TOP_PAGE, true);
        activity.startActivity(intent);

    }

}
