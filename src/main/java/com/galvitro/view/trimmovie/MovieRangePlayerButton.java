package com.galvitro.view.trimmovie;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class adds following functions to the play button and the pause button of the player.
 * - Visibility of the buttons
 * - The click listener
 */
public class MovieRangePlayerButton {

    private View playButton;
    private View pauseButton;

    private View.OnClickListener onPlayClickListener;
    private View.OnClickListener onPauseClickListener;

    /**
     * True while the buttons are shown. It turns false in hide() or when the slow fade of play()
     * begins.
     */
    private boolean visibility = true;

    /**
     * Constructor
     * @param screen target screen (if the view is clicked, the button changes visibility)
     * @param playButton Play button
     * @param pauseButton Pause button
     */
    public MovieRangePlayerButton(View screen, View playButton, View pauseButton) {
        this.playButton = playButton;
        this.pauseButton = pauseButton;

        // Tapping the player area toggles the buttons.
        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchButtonVisibility();
            }
        });

        playButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every event except ACTION_UP is consumed. On ACTION_UP, false is returned so the
                // view's own touch handling also runs.
                boolean result = true;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // While the buttons are hidden, a tap on a button only shows them. The click
                    // listener fires only when they are visible.
                    if (!visibility) {
                        switchButtonVisibility();
                    } else if (onPlayClickListener != null) {
                        onPlayClickListener.onClick(view);
                    }
                    result = false;
                }
                return result;
            }
        });

        pauseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean result = true;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Same rule as the play button: a tap while hidden only shows the buttons.
                    if (!visibility) {
                        switchButtonVisibility();
                    } else if (onPauseClickListener != null) {
                        onPauseClickListener.onClick(view);
                    }
                    result = false;
                }
                return result;
            }
        });
    }

    /**
     * Set the click listener to the play button
     * "Click listener" is called if the play button is clicked during the display.
     */
    public void setOnPlayClickListener(View.OnClickListener onPlayClickListener) {
        this.onPlayClickListener = onPlayClickListener;
    }

    /**
     * Set the click listener to the pause button
     * "Click listener" is called if the pause button is clicked during the display.
     */
    public void setOnPauseClickListener(View.OnClickListener onPauseClickListener) {
        this.onPauseClickListener = onPauseClickListener;
    }

    /**
     * Indicate that it has paused.
     * Shows the play button.
     */
    public void pause() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
        // Restarting the alpha animation with no delay replaces a slow fade begun by play().
        show();
    }

    /**
     * Indicate that it has started playing.
     * Playing state changes buttons.
     */
    public void play() {
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
        hideSlowlyButton();
    }

    /**
     * Switch buttons visibility if the screen is tapped.
     */
    private void switchButtonVisibility() {
        if (visibility) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Show buttons.
     */
    private void show() {
        playButton.clearAnimation();
        // setStartDelay(0) and setListener(null) are needed because the view's animator keeps the
        // delay and listener set by hideSlowly. Without them, the fade-in would wait one second
        // and then set visibility back to false.
        playButton.animate().setStartDelay(0).alpha(1).setDuration(200).setListener(null).start();

        pauseButton.clearAnimation();
        pauseButton.animate().setStartDelay(0).alpha(1).setDuration(200).setListener(null).start();

        visibility = true;
    }

    /**
     * Hide buttons.
     */
    private void hide() {
        playButton.clearAnimation();
        playButton.animate().setStartDelay(0).alpha(0).setDuration(200).setListener(null).start();

        pauseButton.clearAnimation();
        pauseButton.animate().setStartDelay(0).alpha(0).setDuration(200).setListener(null).start();

        visibility = false;
    }

    /**
     * Hide both buttons slowly.
     */
    private void hideSlowlyButton() {
        hideSlowly(playButton);
        hideSlowly(pauseButton);
    }

    /**
     * Hide buttons slowly.
     * Alpha: 1.0f --> 0.0f (during 1000 milliseconds)
     * @param view Target object (play button or pause button)
     */
    private void hideSlowly(View view) {
        // Waits 1 s, then fades over 1 s, so the buttons are gone about 2 s after playback starts.
        // visibility turns false only when the fade begins, so a tap during the first second still
        // counts as a click.
        view.animate().setStartDelay(1000).alpha(0).setDuration(1000).setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        visibility = false;
                    }
                }
        ).start();
    }

}
