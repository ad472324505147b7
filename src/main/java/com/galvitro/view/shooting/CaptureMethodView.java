/*
 * Stacks two initially hidden children vertically: a fixed-height row that collects
 * ParameterContainer views, and a bold white right-aligned title. The add methods create a
 * container, fill it and append it to the row; the title setter fills the text. The string and
 * text-parameter adds and the title setter reveal their child, while the resource and image adds
 * do not, and removing parameters leaves the row's visibility as it is.
 */
package com.galvitro.view.shooting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.view.shooting.container.ParameterContainer;

public class CaptureMethodView extends LinearLayout {

    /**
     * Field initialisers run after the LinearLayout constructor, so getContext() is already set
     * here.
     */
    private final LinearLayout PARAMETERS_LINEAR_LAYOUT = new LinearLayout(getContext());

    private final TextView CAPTURE_METHOD_NAME_TEXT_VIEW = new TextView(getContext());

    public CaptureMethodView(Context context) {
        super(context);
        init();
    }

    public CaptureMethodView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CaptureMethodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        setOrientation(VERTICAL);

        PARAMETERS_LINEAR_LAYOUT.setBackgroundResource(R.drawable.bg_camera_info_small);
        PARAMETERS_LINEAR_LAYOUT.setVisibility(GONE);
        // Row height comes from a dimension; the width fills the parent.
        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.circle_progress_bar_height));
        PARAMETERS_LINEAR_LAYOUT.setLayoutParams(layoutParams);
        addView(PARAMETERS_LINEAR_LAYOUT);

        CAPTURE_METHOD_NAME_TEXT_VIEW.setTextColor(Color.WHITE);
        // Adding 0.5 before the int cast rounds to the nearest pixel, so 7.6 becomes 8 and 7.4
        // becomes 7.
        int paddingPixel = (int) (getResources().getDimension(R.dimen.movie_controller_padding_v) + 0.5f);
        int topPaddingPixel = (int) (getResources().getDimension(R.dimen.nav_bar_padding) + 0.5f);
        CAPTURE_METHOD_NAME_TEXT_VIEW.setPadding(0, topPaddingPixel, paddingPixel, 0);
        // getDimensionPixelSize already yields pixels, so passing COMPLEX_UNIT_PX keeps the size
        // from being scaled again.
        CAPTURE_METHOD_NAME_TEXT_VIEW.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.shooting_title));
        CAPTURE_METHOD_NAME_TEXT_VIEW.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        CAPTURE_METHOD_NAME_TEXT_VIEW.setGravity(Gravity.RIGHT);
        CAPTURE_METHOD_NAME_TEXT_VIEW.setVisibility(GONE);
        addView(CAPTURE_METHOD_NAME_TEXT_VIEW);
    }

    /**
     * Unlike the string variant, this leaves the row's visibility unchanged, so the container
     * stays hidden until another call reveals the row.
     */
    public void addParameterView(int id, int res) {
        ParameterContainer parameterContainer = new ParameterContainer(getContext());
        parameterContainer.setParameter(getContext(), id, res);
        PARAMETERS_LINEAR_LAYOUT.addView(parameterContainer);
    }

    public void addParameterView(int titleId, String value) {
        ParameterContainer parameterContainer = new ParameterContainer(getContext());
        parameterContainer.setParameter(getContext(), titleId, value);
        PARAMETERS_LINEAR_LAYOUT.addView(parameterContainer);
        if (PARAMETERS_LINEAR_LAYOUT.getVisibility() != VISIBLE) {
            PARAMETERS_LINEAR_LAYOUT.setVisibility(VISIBLE);
        }
    }

    /**
     * The container is constructed with the caller's context but filled using this view's context;
     * the row is not made visible.
     */
    public ParameterContainer addImageParameterView(Context context, int id) {
        ParameterContainer parameterContainer = new ParameterContainer(context);
        parameterContainer.setImageView(getContext(), id);
        PARAMETERS_LINEAR_LAYOUT.addView(parameterContainer);
        return parameterContainer;
    }

    public ParameterContainer addTextParameterView(Context context, int titleId) {
        ParameterContainer parameterContainer = new ParameterContainer(context);
        parameterContainer.setTextView(getContext(), titleId);

        PARAMETERS_LINEAR_LAYOUT.addView(parameterContainer);
        if (PARAMETERS_LINEAR_LAYOUT.getVisibility() != VISIBLE) {
            PARAMETERS_LINEAR_LAYOUT.setVisibility(VISIBLE);
        }
        return parameterContainer;
    }

    /**
     * Removes every container but leaves the row visible if it already was.
     */
    public void removeAllParamneterViews() {
        PARAMETERS_LINEAR_LAYOUT.removeAllViews();
    }

    /**
     * @param res captureMethod title
     */
    public void setCaptureMethodTitle(int res) {
        // res must be a string resource id; getString throws for an unknown id.
        String title = getResources().getString(res);
        CAPTURE_METHOD_NAME_TEXT_VIEW.setText(title);
        if (CAPTURE_METHOD_NAME_TEXT_VIEW.getVisibility() != VISIBLE) {
            CAPTURE_METHOD_NAME_TEXT_VIEW.setVisibility(VISIBLE);
        }
    }

}
