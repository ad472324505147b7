/*
 * Carries string resource ids that a SettingValueListView shows as text, plus the index of the
 * value selected at start.
 */
package com.galvitro.view.shooting.container;

import java.util.List;

public class SettingValueStringContainer {
    /**
     * Stored as given; SettingValueListView resolves each id with getString.
     */
    private List<Integer> settingValueResourceIdList;
    /**
     * Index into the list; SettingValueListView scrolls to and enables this child.
     */
    private int currentPosition;

    public SettingValueStringContainer(List<Integer> settingValueResourceIdList, int currentPosition) {
        this.settingValueResourceIdList = settingValueResourceIdList;
        this.currentPosition = currentPosition;
    }

    public List<Integer> getSettingValueResourceIdList() {
        return settingValueResourceIdList;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }
}
