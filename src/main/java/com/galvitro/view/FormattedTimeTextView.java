/*
 * Shows a duration as up to three number-and-unit pairs for hours, minutes and seconds, each in
 * its own horizontal section built in code. init reads a text size and an optional colour from the
 * view's styled attributes and applies them to every text. setValue formats a value below one hour
 * and hides the zero parts. setValueWithSeconds first takes off the whole hours and then shows or
 * hides the hours section itself.
 */
package com.galvitro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.R;

public class FormattedTimeTextView extends LinearLayout {

  private LinearLayout hoursSection;
  private LinearLayout minutesSection;
  private LinearLayout secondsSection;
  private TextView hoursValue;
  private TextView hoursUnit;
  private TextView minutesValue;
  private TextView minutesUnit;
  private TextView secondsValue;
  private TextView secondsUnit;

  public FormattedTimeTextView(final Context context, final AttributeSet attrs,
                               final int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  public FormattedTimeTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    this.setOrientation(LinearLayout.HORIZONTAL);
    TypedArray typedArray =
        context.obtainStyledAttributes(attrs, R.styleable.FormattedTimeTextView);
    // Index 0 of the styleable is the text size in pixels, 48 when unset; index 1 below is the
    // text colour.
    float textSize = typedArray.getDimension(0, 48);

    hoursSection = new LinearLayout(context);
    hoursSection.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    hoursValue = new TextView(context);
    hoursValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    hoursUnit = new TextView(context);
    hoursUnit.setText(R.string.recording_time_remaining_capacity_hour);
    hoursUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    hoursSection.addView(hoursValue);
    hoursSection.addView(hoursUnit);

    minutesSection = new LinearLayout(context);
    minutesSection.setLayoutParams(new LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT));
    minutesValue = new TextView(context);
    minutesValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    minutesUnit = new TextView(context);
    minutesUnit.setText(R.string.timelapse_interval_minutes_unit);
    minutesUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    minutesSection.addView(minutesValue);
    minutesSection.addView(minutesUnit);

    secondsSection = new LinearLayout(context);
    secondsSection.setLayoutParams(new LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    secondsValue = new TextView(context);
    secondsValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    secondsUnit = new TextView(context);
    secondsUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    secondsUnit.setText(R.string.timelapse_interval_seconds_unit);

    secondsSection.addView(secondsValue);
    secondsSection.addView(secondsUnit);


    // Without a colour attribute, the texts keep the default TextView colour.
    if (typedArray.hasValue(1)) {
      int color = typedArray.getColor(1,
          context.getResources().getColor(R.color.clickable_text_color));
      hoursValue.setTextColor(color);
      hoursUnit.setTextColor(color);
      minutesValue.setTextColor(color);
      minutesUnit.setTextColor(color);
      secondsValue.setTextColor(color);
      secondsUnit.setTextColor(color);
    }
    // Recycled once both attributes are read; the typed array must not be used after this.
    typedArray.recycle();
    // Sections are added in the order hours, minutes, seconds, which is how they appear from left
    // to right.
    addView(hoursSection);
    addView(minutesSection);
    addView(secondsSection);
  }

  /**
   * Always hides the hours section, so an hour or more appears only as minutes and seconds: 3725
   * shows 62 minutes and 5 seconds, 125 shows 2 minutes and 5 seconds, and 0 hides every section.
   */
  public void setValue(int timelapseInterval) {

    int timelapseIntervalMinytes = timelapseInterval / 60;
    int timelapseIntervalSeconds = timelapseInterval % 60;
    hoursSection.setVisibility(View.GONE);
    if (timelapseIntervalMinytes == 0) {
      minutesSection.setVisibility(View.GONE);
    } else {
      minutesSection.setVisibility(View.VISIBLE);
      minutesValue.setText(String.valueOf(timelapseIntervalMinytes));
    }
    if (timelapseIntervalSeconds == 0) {
      secondsSection.setVisibility(View.GONE);
    } else {
      secondsSection.setVisibility(View.VISIBLE);
      secondsValue.setText(String.valueOf(timelapseIntervalSeconds));
    }
  }

  /**
   * Whole hours are removed before calling setValue, which hides the hours section; the section is
   * shown again here when hours are positive. For 5400 this gives 1 hour, and setValue(1800) shows
   * 30 minutes with the seconds hidden.
   */
  public void setValueWithSeconds(int timelapseInterval) {
    int timelapseIntervalHours = timelapseInterval / 3600;
    setValue(timelapseInterval - timelapseIntervalHours * 3600);
    if (timelapseIntervalHours <= 0) {
      hoursSection.setVisibility(View.GONE);
    } else {
      hoursSection.setVisibility(View.VISIBLE);
      hoursValue.setText(String.valueOf(timelapseIntervalHours));
    }
  }

  /**
   * Replaces any colour given through the attributes for all six texts.
   */
  public void setTextColor(int colorText) {
    hoursUnit.setTextColor(colorText);
    minutesUnit.setTextColor(colorText);
    secondsUnit.setTextColor(colorText);
    hoursValue.setTextColor(colorText);
    minutesValue.setTextColor(colorText);
    secondsValue.setTextColor(colorText);
  }
}
