/*
 * Builds one column of a parameter row: a title text above a value that is either an image or a
 * text. setParameter picks the variant, and setImageView or setTextView creates both views, adds
 * them and applies weights and sizes. The created views are kept in fields so setTextValue and
 * setImageValue can update the value later. Those updaters work only after the matching builder
 * has run.
 */
package com.galvitro.view.shooting.container;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.R;

/**
 * Container for each parameter simple content.
 */
public class ParameterContainer extends LinearLayout {

    /**
     * Equal weights split any spare height of the column evenly between the title and the value.
     */
    private static final int TITLE_WEIGHT = 1;
    private static final int VALUE_WEIGHT = 1;

    private TextView titleView;

    private TextView textView;

    private ImageView imageView;

    public ParameterContainer(Context context) {
        super(context);
        initView();
    }

    public ParameterContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ParameterContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        this.setOrientation(VERTICAL);
        // Width 0 with weight 1 gives each container an equal share of the width when the parent
        // is a horizontal LinearLayout.
        LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        this.setLayoutParams(parentLayoutParams);
    }

    private TextView getParameterTitle(Context context, int titleStringResourceId) {

        TextView textView = new TextView(context);
        textView.setText(titleStringResourceId);
        textView.setTextColor(Color.WHITE);
        // COMPLEX_UNIT_PX because getDimensionPixelSize has already converted the dimension to
        // pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.capture_parameter_title_text_size));
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setIncludeFontPadding(false);
        return textView;
    }

    /**
     * Each call adds a new title and value pair to this column, so calling it twice stacks a
     * second pair.
     */
    public void setParameter(Context context, int titleStringResourceId, int valueImageResourceId) {

        ImageView imageView = setImageView(context, titleStringResourceId);
        imageView.setImageResource(valueImageResourceId);
    }

    public void setParameter(Context context, int titleStringResourceId, String value) {

        TextView textView = setTextView(context, titleStringResourceId);
        textView.setText(value);
    }

    public ImageView setImageView(Context context, int titleStringResourceId) {

        titleView = getParameterTitle(context, titleStringResourceId);

        // Replaces the field, so later setImageValue calls reach only the most recently created
        // image view.
        imageView = new ImageView(context);
        float padding_dp = getResources().getDimension(R.dimen.thumb_check_margin_left);
        // getDimension already returns pixels as a float; adding 0.5 before the cast rounds to the
        // nearest pixel, for example 7.6 becomes 8.
        int padding_px = (int) (padding_dp + 0.5f);
        imageView.setPadding(0, 0, 0, padding_px);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setCropToPadding(false);

        // Adding the views first makes this layout give them LinearLayout.LayoutParams, which the
        // casts below rely on.
        addView(titleView);
        addView(imageView);

        LinearLayout.LayoutParams dateLayoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        dateLayoutParams.weight = TITLE_WEIGHT;
        titleView.setLayoutParams(dateLayoutParams);

        LinearLayout.LayoutParams elevationValueLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        // The image gets a fixed height and width from dimension resources, centered within its
        // slot.
        elevationValueLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.capture_date_padding_horizontal);
        elevationValueLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.recording_timer_text_size);
        elevationValueLayoutParams.weight = VALUE_WEIGHT;
        elevationValueLayoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(elevationValueLayoutParams);

        return imageView;
    }

    public TextView setTextView(Context context, int titleStringResourceId) {

        titleView = getParameterTitle(context, titleStringResourceId);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        // Pixel unit again, since getDimensionPixelSize has already converted the size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.capture_parameter_value_text_size));
        textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        textView.setIncludeFontPadding(false);

        addView(titleView);
        addView(textView);

        LinearLayout.LayoutParams dateLayoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        dateLayoutParams.weight = TITLE_WEIGHT;
        titleView.setLayoutParams(dateLayoutParams);

        LinearLayout.LayoutParams elevationValueLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        elevationValueLayoutParams.weight = VALUE_WEIGHT;
        // Same fixed value height as the image variant, so text and image columns line up.
        elevationValueLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.capture_date_padding_horizontal);
        textView.setLayoutParams(elevationValueLayoutParams);

        return textView;
    }

    /**
     * textView is assigned only by setTextView, so that builder or the text setParameter must run
     * first.
     */
    public void setTextValue(String value) {
        textView.setText(value);
    }

    /**
     * imageView is assigned only by setImageView, so that builder or the image setParameter must
     * run first.
     */
    public void setImageValue(int resourceId) {
        imageView.setImageResource(resourceId);
    }

}
