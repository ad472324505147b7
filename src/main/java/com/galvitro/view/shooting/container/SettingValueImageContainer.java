/*
 * Carries the drawable resource ids that a SettingValueListView shows as icons, plus the index of
 * the icon selected at start.
 */
package com.galvitro.view.shooting.container;

import java.util.ArrayList;
import java.util.List;

public class SettingValueImageContainer {
    /**
     * The empty list initializer is replaced by the constructor argument, which is stored by
     * reference.
     */
    private List<Integer> iconResourceIdList = new ArrayList<>();
    /**
     * Index into the list; SettingValueListView scrolls to and enables this child.
     */
    private int currentPosition;

    public SettingValueImageContainer(List<Integer> iconResourceIdList, int currentPosition) {
        this.iconResourceIdList = iconResourceIdList;
        this.currentPosition = currentPosition;
    }

    public List<Integer> getIconResourceIdList() {
        return iconResourceIdList;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }
}
