/*
 * Describes a SCROLL_TEXT selector whose choices are string resource ids, with a title resource
 * id, a starting index, and a listener that receives the 0-based index where the list stopped.
 */
package com.galvitro.view.shooting.parts;

import com.galvitro.view.shooting.listener.OnStoppedListPositionListener;

import java.util.List;

public class ScrollTextView extends CaptureSettingViewContainer {
	public ScrollTextView(int titleResId, List<Integer> stringResIdList,
						int initialListPosition, OnStoppedListPositionListener listener) {
		this.selectorType = SelectorType.SCROLL_TEXT;
		this.titleResId = titleResId;
		this.stringResIdList = stringResIdList;
		this.initialListPosition = initialListPosition;
		this.listener = listener;
	}

	private List<Integer> stringResIdList = null;

	public List<Integer> getStringResIdList() {
		return stringResIdList;
	}
}
