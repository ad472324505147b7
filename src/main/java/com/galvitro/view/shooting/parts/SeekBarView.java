/*
 * Describes a SEEK_BAR selector. It holds the same data as the text selector: string resource ids
 * for the values, a title, a starting index and a stop listener.
 */
package com.galvitro.view.shooting.parts;

import com.galvitro.view.shooting.listener.OnStoppedListPositionListener;

import java.util.List;

public class SeekBarView extends CaptureSettingViewContainer {
	public SeekBarView(int titleResId, List<Integer> stringResIdList,
					   int initialListPosition, OnStoppedListPositionListener listener) {
		this.selectorType = SelectorType.SEEK_BAR;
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
