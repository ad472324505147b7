/*
 * Base description of one capture setting selector, holding its selector type, title resource id,
 * starting list position and stop listener. Each subclass sets all four fields in its constructor,
 * and getSelectorType tells a caller which subclass it holds and so which list getter to use.
 */
package com.galvitro.view.shooting.parts;

import com.galvitro.view.shooting.listener.OnStoppedListPositionListener;

public class CaptureSettingViewContainer {

	public enum SelectorType {
		SCROLL_TEXT,
		SCROLL_IMAGE,
		SEEK_BAR
	}

	protected SelectorType selectorType;

	public SelectorType getSelectorType() {
		return this.selectorType;
	}

	protected int titleResId;

	public int getTitleResId() {
		return titleResId;
	}

	protected int initialListPosition;

	public int getInitialListPosition() {
		return initialListPosition;
	}

	/**
	 * Stays null unless a subclass constructor assigns it, so callers of getListener must allow
	 * for null.
	 */
	protected OnStoppedListPositionListener listener = null;

	public OnStoppedListPositionListener getListener() {
		return listener;
	}
}
