/*
 * Frame that shows one of three preset selector views at a time. Callers first register the left,
 * center and right views with the setters, then switch between them with the view methods, each of
 * which empties the frame and adds the chosen view.
 */
package com.galvitro.view.shooting.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SettingValueSelectorView extends FrameLayout {

	private View leftSelector;
	private View centerSelector;
	private View rightSelector;

	public void viewLeftSettingValue() {
		// Removing the current child first means the frame holds a single view. It also lets a
		// view shown before be added again without already having a parent.
		removeAllViewsInLayout();
		// The matching setter must have run before this call, because ViewGroup.addView rejects a
		// null child.
		addView(leftSelector);
	}

	public void viewCenterSettingValue() {
		removeAllViewsInLayout();
		addView(centerSelector);
	}

	public void viewRightSettingValue() {
		removeAllViewsInLayout();
		addView(rightSelector);
	}

	public void setLeftSelector(View leftSelector) {
		this.leftSelector = leftSelector;
	}

	public void setCenterSelector(View centerSelector) {
		this.centerSelector = centerSelector;
	}

	public void setRightSelector(View rightSelector) {
		this.rightSelector = rightSelector;
	}

	public SettingValueSelectorView(Context context) {
		super(context);
	}

	public SettingValueSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingValueSelectorView(Context context, AttributeSet attrs, int detStyle) {
		super(context, attrs, detStyle);
	}
}
