package com.galvitro.view;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A row of AlbumListArrayAdapter: an icon, a label and what a tap on the row does.
 */
public class AlbumListRow {

    private final Drawable icon;
    private final String text;
    private final View.OnClickListener onClickListener;

    public AlbumListRow(Drawable icon, String text, View.OnClickListener onClickListener) {
        this.icon = icon;
        this.text = text;
        this.onClickListener = onClickListener;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
