/*
 * Post progress view that shows one of three panels: processing, succeeded or failed. Each
 * setViewTo method makes its panel visible and hides the other two, and setViewToSucceeded also
 * makes the success panel clickable. The interrupt and retry buttons forward their clicks to
 * listeners that callers may set at any time. initProgress resets the progress bar and
 * incrementProgressBy advances it.
 */
package com.galvitro.view.post;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galvitro.R;

/**
 * Post status view.
 */
public class PostStatus extends LinearLayout {

    private LinearLayout postStatusProcessing;
    private LinearLayout postStatusSucceeded;
    private LinearLayout postStatusFailed;
    private ProgressBar postProgressBar;
    private OnClickListener onInterruptClickListener;
    private OnClickListener onPostRetryClickListener;

    public PostStatus(Context context) {
        this(context, null);
    }

    public PostStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.post_status, this);

        postStatusProcessing = (LinearLayout) findViewById(R.id.post_status_processing);
        postStatusSucceeded = (LinearLayout) findViewById(R.id.post_status_succeeded);
        postStatusFailed = (LinearLayout) findViewById(R.id.post_status_failed);

        postProgressBar = (ProgressBar) findViewById(R.id.progress_bar_post);

        ImageButton postInterruptButton = (ImageButton) findViewById(R.id.btn_post_interrupt);
        // The button keeps one fixed listener that reads the field on each click, so a listener
        // set or replaced later takes effect without rebinding; with none set, the click is
        // ignored.
        postInterruptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInterruptClickListener != null) {
                    onInterruptClickListener.onClick(v);
                }
            }
        });

        ImageButton postRetryButton = (ImageButton) findViewById(R.id.btn_post_retry);
        postRetryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPostRetryClickListener != null) {
                    onPostRetryClickListener.onClick(v);
                }
            }
        });
    }

    /**
     * Set the Interrupt Click event listener.
     *
     * @param onInterruptClickListener Interrupt click listener
     */
    public void setOnInterruptClickListener(OnClickListener onInterruptClickListener) {
        this.onInterruptClickListener = onInterruptClickListener;
    }

    /**
     * Set the Post Retry Click event listener.
     *
     * @param onPostRetryClickListener Post retry click listener
     */
    public void setOnPostRetryClickListener(OnClickListener onPostRetryClickListener) {
        this.onPostRetryClickListener = onPostRetryClickListener;
    }

    public void setViewToProcessing() {
        postStatusProcessing.setVisibility(VISIBLE);
        postStatusSucceeded.setVisibility(GONE);
        postStatusFailed.setVisibility(GONE);
    }

    public void setViewToSucceeded(OnClickListener onClickListener) {
        postStatusProcessing.setVisibility(GONE);
        postStatusSucceeded.setVisibility(VISIBLE);
        // The caller's listener replaces any earlier one on the success panel, so each success
        // state can point to its own action.
        postStatusSucceeded.setOnClickListener(onClickListener);
        postStatusFailed.setVisibility(GONE);
    }

    public void setViewToFailed() {
        postStatusProcessing.setVisibility(GONE);
        postStatusSucceeded.setVisibility(GONE);
        postStatusFailed.setVisibility(VISIBLE);
    }

    /**
     * Resets primary and secondary progress to 0 against the new maximum. Call it before
     * incrementProgressBy so that increments count from zero: with max 4, four increments of 1
     * fill the bar.
     */
    public void initProgress(int max) {
        postProgressBar.setMax(max);
        postProgressBar.setProgress(0);
        postProgressBar.setSecondaryProgress(0);
    }

    public void incrementProgressBy(int diff) {
        postProgressBar.incrementProgressBy(diff);
    }
}
