package com.galvitro.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Divider between the rows of the client-mode access point list, drawn with the given drawable
 * below each row.
 */
public class CLDividerItemDecoration extends DividerItemDecoration {

    public CLDividerItemDecoration(Context context, int dividerResId) {
        super(context, VERTICAL);
        setDrawable(ContextCompat.getDrawable(context, dividerResId));
    }
}
