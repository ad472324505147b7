/*
 * Shows a list of news items fetched through ThetaApiConnector, each row opening its link through
 * an ACTION_VIEW intent and recording an analytics event. On resume it cancels all notifications
 * and redraws: while a camera connection is detected it shows the previously stored list without
 * fetching, otherwise UpdateNewsListTask fetches behind a progress dialog. Pulling the scroll view
 * past its end switches to the general network and refetches when that succeeds. A missing or
 * empty list shows a no-news message.
 */
package com.galvitro;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.api.ThetaApiConnector;
import com.galvitro.api.ThetaApiException;
import com.galvitro.entity.News;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.eventlistener.OnOverScrollRefreshListener;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.NetworkSwitcher;
import com.galvitro.view.OverScrollableScrollView;
import com.galvitro.view.SimpleProgressDialogFragment;

import java.util.List;

/**
 * This class is News Activity.
 * <p>
 * The User can check news here.
 */
public class NewsActivity extends SettingTabBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and when rejectTransition is set the screen
        // finishes without attaching the refresh listener.
        setContentView(R.layout.activity_news);
        super.onCreate(savedInstanceState);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (rejectTransition) {
            finish();
        } else {
            // A pending notification is marked auto-cancel and the shared reference cleared, so
            // this is done only once per notification.
            if (notification != null) {
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification = null;
            }
            OverScrollableScrollView scrollView = (OverScrollableScrollView)findViewById(R.id.pull_refresh_scrollview);
            scrollView.setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {
                @Override
                public void onRefresh() {
                    // The fetch runs only after the network switch reports success; on failure
                    // nothing is refreshed.
                    switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                        @Override
                        public void onSuccess() {
                            new UpdateNewsListTask().execute();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // All of this app's notifications are cleared whenever the screen comes back to the front.
        notificationManager.cancelAll();
        drawList();

    }

    @Override
    protected void drawList() {
        // With a camera connected no fetch is made; passing null makes showNewsList fall back to
        // the previously stored list.
        if (checkCameraIsConnected()){
            showNewsList(null);
        } else {
            new UpdateNewsListTask().execute();
        }
    }

    /**
     * Make click listener.
     * <p>
     * Make a custom click listener.
     *
     * @param url link url
     * @return Created listener
     */
    private View.OnClickListener makeOnClickListener(final String url) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's link is parsed as a URI and opened by whichever activity handles
                // ACTION_VIEW for it; the click is then tracked with the link as label.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

                GoogleAnalyticsTracking.track(
                        getApplicationContext(),
                        "uiAction",
                        "read_news",
                        url);
            }
        };
    }

    /**
     * Same pattern as the other screens: start now in the foreground, otherwise store the start in
     * the shared onActivityStartListener, replacing any pending one.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startViewNews(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewNews(activity);
                }
            };
        }
    }

    private static void startViewNews(Activity activity) {
        final Intent intent = new Intent(activity, NewsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }


    /**
     * Show News list.
     * <p>
     * Draw a List of News.
     */
    private void showNewsList(List<News> newsList) {
        LinearLayout layoutNewsList = (LinearLayout) findViewById(R.id.news_list);
        // Old rows are removed first so repeated redraws, such as after each refresh, do not
        // duplicate entries.
        layoutNewsList.removeAllViews();
        // Null means either the camera case or a failed fetch; both fall back to the previously
        // stored list.
        if (newsList == null) {
            newsList = getPreviousNewsList();
        }
        if (newsList == null || newsList.size() == 0) {
            TextView text = new TextView(this);
            text.setText(getString(R.string.text_no_news));
            layoutNewsList.addView(text);
        } else {
            LayoutInflater inflater = getLayoutInflater();
            for (News newsEntity : newsList) {
                // Each row is inflated without a parent and added below, so rows keep the news
                // order of the list.
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listlayout_news, null);
                TextView textViewTitle;
                textViewTitle = (TextView) layout.findViewById(R.id.news_list_title);
                textViewTitle.setText(newsEntity.getTitle());
                // Important items get their own title color; all others use the clickable text
                // color.
                if (newsEntity.isImportant()) {
                    textViewTitle.setTextColor(getResources().getColor(R.color.important_news));
                } else {
                    textViewTitle.setTextColor(getResources().getColor(R.color.clickable_text_color));
                }
                TextView textViewPublished;
                textViewPublished = (TextView) layout.findViewById(R.id.news_list_date);
                textViewPublished.setText(newsEntity.getPublished());

                layout.setOnClickListener(makeOnClickListener(newsEntity.getLink()));
                layoutNewsList.addView(layout);
            }
        }
    }


    /**
     * News list update task.
     * <p>
     * This task obtains a list of news through ThetaApiConnector.
     */
    private class UpdateNewsListTask extends AsyncTask<Void, Void, List<News>> {
        /**
         * Dialog in progress.
         */
        SimpleProgressDialogFragment dialog;

        /**
         * Tasks before runtime.
         * <p>
         * Display the progress bar.
         */
        @Override
        protected void onPreExecute() {
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        /**
         * Task execution processing.
         *
         * @param arg Other than expected parameter is not used.
         * @return The list of retrieved news.
         */
        @Override
        protected List<News> doInBackground(Void... arg) {
            List<News> list = null;
            try {
                // A failed request is only logged and yields null, so the screen shows the stored
                // list or the no-news message instead of an error.
                list = ThetaApiConnector.news(NewsActivity.this);
            } catch (ThetaApiException e) {
                Log.d(NewsActivity.class.getSimpleName(), "failed to get news rss");
            }
            return list;
        }

        /**
         * Processing when the task executed properly
         *
         * @param newsList News list.
         */
        @Override
        protected void onPostExecute(List<News> newsList) {
            // The list is drawn before the progress dialog is dismissed; dismissAllowingStateLoss
            // avoids an exception if the activity state was already saved.
            showNewsList(newsList);
            dialog.dismissAllowingStateLoss();
        }
    }
}
