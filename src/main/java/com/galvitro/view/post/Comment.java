/*
 * Compound view for writing a post comment, with two hash-tag switches and a count of the
 * characters still available. onAttachedToWindow restores the switch states from shared
 * preferences and wires the switch and text listeners. Every edit or toggle runs
 * updateCommentCount, which starts from maxLengthComment and subtracts the typed length plus a
 * separator and tag for each checked switch. It shows the result, turns it red below zero and
 * reports it to the listener. The local switch row is hidden when its tag string is empty.
 */
package com.galvitro.view.post;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.view.ThumbnailFrameLayout;

public class Comment extends LinearLayout {

    /**
     * Separator for combine string
     */
    public static final String NOTE_SEPARATOR = " ";
    /**
     * Preference key for the main hash-tag switch, read on attach and written on every toggle.
     */
    private static final String SHARED_PREFERENCE_KEY_HASH_TAG = "hash_tag_switch";
    /**
     * Preference key for the local hash-tag switch, forced to false when the local tag string is
     * empty.
     */
    private static final String SHARED_PREFERENCE_KEY_LOCAL_HASH_TAG = "local_hash_tag_switch";

    private ImageView postThumb;
    private ThumbnailFrameLayout circleThumbLayout;
    private FrameLayout photoCommentLayout;
    private Switch hashTagSwitch;
    private EditText photoComment;
    private TextView textCount;
    /**
     * Total allowed characters, including appended tags. It stays 0 until setMaxLengthComment is
     * called, so counts computed before then are zero or negative.
     */
    private int maxLengthComment;

    /**
     * Listener for notification that the number of input available characters has changed.
     */
    public interface OnCommentCountChangeListener {

        /**
         * Comment count change listener.
         *
         * @param count Input available character count.
         */
        void onCommentCountChange(int count);
    }

    private OnCommentCountChangeListener onCommentCountChangeListener;

    /**
     * Kept in a field so that a later attach can remove the watcher added by an earlier one.
     */
    private TextWatcher commentWatcher;

    public Comment(Context context) {
        this(context, null);
    }

    public Comment(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this layout itself, so the findViewById calls below search the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.comment, this);

        postThumb = (ImageView) findViewById(R.id.post_thumb);
        circleThumbLayout = (ThumbnailFrameLayout) findViewById(R.id.circle_thumb_layout);
        photoCommentLayout = (FrameLayout) findViewById(R.id.photo_comment_layout);
        hashTagSwitch = (Switch) findViewById(R.id.switch_hash_tag);
        photoComment = (EditText) findViewById(R.id.photo_comment);
        textCount = (TextView) findViewById(R.id.text_count);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        //Switch Controller HashTag
        final SharedPreferences preference = getContext().getSharedPreferences(
                "RICOH_THETA", Context.MODE_PRIVATE);
        // Same view as the hashTagSwitch field. Its stored state is applied before the listener is
        // set, so restoring it does not write the preference back.
        final Switch hashTagSwitch = (Switch) findViewById(R.id.switch_hash_tag);
        boolean hashTagOn = preference.getBoolean(SHARED_PREFERENCE_KEY_HASH_TAG, false);
        hashTagSwitch.setChecked(hashTagOn);

        //Switch Controller Local HashTag
        final Switch localHashTagSwitch = (Switch) findViewById(R.id.switch_local_hash_tag);
        String localHashTag = getResources().getString(R.string.text_local_hash_tag);
        // With no local tag text, the row is hidden, the switch is unchecked, the stored flag is
        // cleared and no listener is attached, so getInputableLength never subtracts for it.
        if (localHashTag.isEmpty()) {
            LinearLayout layoutLocalHashtag = (LinearLayout) findViewById(
                    R.id.layout_local_hash_tag);
            layoutLocalHashtag.setVisibility(View.GONE);
            localHashTagSwitch.setChecked(false);
            SharedPreferences.Editor e = preference.edit();
            e.putBoolean(SHARED_PREFERENCE_KEY_LOCAL_HASH_TAG, false);
            e.apply();
        } else {
            boolean localHashTagOn = preference.getBoolean(SHARED_PREFERENCE_KEY_LOCAL_HASH_TAG,
                    false);
            localHashTagSwitch.setChecked(localHashTagOn);
            localHashTagSwitch.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor e = preference.edit();
                    e.putBoolean(SHARED_PREFERENCE_KEY_LOCAL_HASH_TAG, isChecked);
                    e.apply();
                    updateHashTagVisible(hashTagSwitch, localHashTagSwitch);
                    updateCommentCount();
                }
            });
        }

        // Brings tag visibility in line with the restored switch states before any toggle happens.
        updateHashTagVisible(hashTagSwitch, localHashTagSwitch);

        hashTagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor e = preference.edit();
                e.putBoolean(SHARED_PREFERENCE_KEY_HASH_TAG, isChecked);
                e.apply();
                updateHashTagVisible(hashTagSwitch, localHashTagSwitch);
                updateCommentCount();
            }
        });

        // onAttachedToWindow can run again after a detach. Dropping the earlier watcher keeps a
        // single watcher on the field, so each edit updates the count once.
        photoComment.removeTextChangedListener(commentWatcher);
        commentWatcher = new TextWatcher() {
            // If the text is changed, update the count.
            @Override
            public void afterTextChanged(Editable e) {
                updateCommentCount();
            }

            @Override
            public void beforeTextChanged(CharSequence e, int i, int j, int k) {
            }

            @Override
            public void onTextChanged(CharSequence e, int i, int j, int k) {
            }
        };
        photoComment.addTextChangedListener(commentWatcher);

        // Shows the initial count from any existing text and the restored switches.
        updateCommentCount();
    }

    /**
     * Set bitmap to thumbnail.
     *
     * @param bitmap Source bitmap
     */
    public void setThumbnail(Bitmap bitmap) {
        // A null bitmap removes the thumbnail and widens the comment area instead of showing an
        // empty image.
        if (bitmap == null) {
            hideThumbnailLayout();
        } else {
            postThumb.setImageBitmap(bitmap);
        }
    }

    /**
     * Hide the thumbnail layout.
     */
    private void hideThumbnailLayout() {
        circleThumbLayout.setVisibility(GONE);

        //Get window size
        Point p = new Point();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(p);
        int windowWidth = p.x;

        // Height is a quarter of the screen width: a screen 1080 px wide gives a comment area 270
        // px tall.
        photoCommentLayout.setLayoutParams(
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, windowWidth / 4));

        float padding = getResources().getDimension(R.dimen.common_padding);
        photoCommentLayout.setPadding((int) padding, 0, (int) padding, 0);
    }

    /**
     * Set a listner when the comment count change.
     *
     * @param onCommentCountChangeListener Listener for comment count
     */
    public void setOnCommentCountChangeListener(
            OnCommentCountChangeListener onCommentCountChangeListener) {
        this.onCommentCountChangeListener = onCommentCountChangeListener;
    }

    /**
     * Set the maximum length of the comment.
     *
     * @param maxLengthComment Maximum number of comment
     */
    public void setMaxLengthComment(int maxLengthComment) {
        this.maxLengthComment = maxLengthComment;
    }

    /**
     * Visibility Count
     *
     * @param visible visible? invisible?
     */
    public void setTextCountVisibility(boolean visible) {
        textCount.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Get the input text.
     *
     * @return post comment text
     */
    public String getText() {
        return photoComment.getText().toString();
    }

    /**
     * Is hash tag switch checked.
     *
     * @return Is hash tag switch checked. true : checked
     */
    public boolean isHashTagSwitchChecked() {
        return hashTagSwitch.isChecked();
    }

    /**
     * Is local hash tag switch checked.
     *
     * @return Is local hash tag switch checked. true : checked
     */
    public boolean isLocalHashTagSwitchChecked() {
        // Looked up by id on each call, since no field holds this switch.
        Switch switchLocalHashTag = (Switch) findViewById(R.id.switch_local_hash_tag);
        return switchLocalHashTag.isChecked();
    }

    /**
     * Each tag text is shown only while its own switch is checked.
     */
    private void updateHashTagVisible(Switch hashTagSwitch, Switch localHashTagSwitch) {
        //HashTag Display
        TextView hashTag = (TextView) findViewById(R.id.text_hash_tag);
        //Local HashTag Display
        TextView localHashTag = (TextView) findViewById(R.id.text_local_hash_tag);

        if (hashTagSwitch.isChecked()) {
            hashTag.setVisibility(VISIBLE);
        } else {
            hashTag.setVisibility(GONE);
        }
        if (localHashTagSwitch.isChecked()) {
            localHashTag.setVisibility(VISIBLE);
        } else {
            localHashTag.setVisibility(GONE);
        }
    }

    /**
     * Calculate input available length of the comment.
     *
     * @return Length of input available
     */
    private int getInputableLength() {
        int inputedLength = photoComment.length();

        int inputableLength = maxLengthComment - inputedLength;

        if (isHashTagSwitchChecked()) {
            String hashTag = getContext().getString(R.string.text_hash_tag);

            // Each checked tag costs its length plus one separator. For example, max 140, 100
            // typed and a 10-character tag give 140 - 100 - 11 = 29; a checked 8-character local
            // tag then leaves 20.
            inputableLength = inputableLength - (NOTE_SEPARATOR.length() + hashTag.length());
        }
        if (isLocalHashTagSwitchChecked()) {
            String localhashTag = getContext().getString(R.string.text_local_hash_tag);

            inputableLength = inputableLength - (NOTE_SEPARATOR.length() + localhashTag.length());
        }
        return inputableLength;
    }

    private void updateCommentCount() {
        textCount.setText(String.valueOf(getInputableLength()));

        int inputableLength = getInputableLength();
        // A negative count means the text plus tags exceed the limit. It is shown in opaque red
        // and still passed to the listener.
        if (inputableLength < 0) {
            //Red
            textCount.setTextColor(0xFFFF0000);
        } else {
            textCount.setTextColor(getResources().getColor(R.color.text));
        }

        if (onCommentCountChangeListener != null) {
            onCommentCountChangeListener.onCommentCountChange(inputableLength);
        }
    }
}
