/*
 * Describes one row of a share list: icon, label and target component. Items compare by label
 * alone, which is how ExternalShare orders its lists and why equal labels collapse in a TreeSet.
 */
package com.galvitro.sns;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.galvitro.view.IconListAdapter;

public class Item implements Comparable<Item>, IconListAdapter.IconContainer {
    private final Drawable icon;
    private final String label;
    private final ComponentName component;

    public Item(final Drawable icon, final String label, final ComponentName component) {
        this.icon = icon;
        this.label = label;
        this.component = component;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public int compareTo(@NonNull final Item another) {
        // Plain String ordering, so uppercase sorts before lowercase; a null label throws
        // NullPointerException.
        return label.compareTo(another.label);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    public ComponentName getComponent() {
        return component;
    }
}
