/*
 * Describes a SCROLL_IMAGE selector: a title resource id, the icon resource ids to choose among,
 * the starting index, and the listener that is given the 0-based index where the list stopped.
 */
package com.galvitro.view.shooting.parts;

import com.galvitro.view.shooting.listener.OnStoppedListPositionListener;

import java.util.List;

public class ScrollImageView extends CaptureSettingViewContainer {
	public ScrollImageView(int titleResId, List<Integer> iconSelectorResourceIdList,
						int initialListPosition, OnStoppedListPositionListener listener) {
		this.selectorType = SelectorType.SCROLL_IMAGE;
		this.titleResId = titleResId;
		// The list reference is kept as passed, and the getter returns that same list.
		this.iconSelectorResourceIdList = iconSelectorResourceIdList;
		this.initialListPosition = initialListPosition;
		this.listener = listener;
	}

	private List<Integer> iconSelectorResourceIdList = null;

	public List<Integer> getIconSelectorResourceIdList() {
		return iconSelectorResourceIdList;
	}
}
