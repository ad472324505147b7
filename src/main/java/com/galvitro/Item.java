/*
 * Immutable list entry pairing an icon, a label and a component name. It sorts by label and hands
 * its icon to the icon list adapter.
 */
package com.galvitro;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.galvitro.view.IconListAdapter;

class Item implements Comparable<Item>,IconListAdapter.IconContainer{
    private final String label;
    private final Drawable icon;
    private final ComponentName component;

    public Item(Drawable icon, String label, ComponentName component) {

        this.icon = icon;
        this.label = label;
        this.component = component;
    }

    @Override
    public String toString() {

        // Returns the label, so any list code that relies on toString shows the label text.
        return label;
    }

    @Override
    public int compareTo(@NonNull Item another) {
        // String.compareTo orders labels case-sensitively by character code, so "Zoom" sorts
        // before "album".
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
