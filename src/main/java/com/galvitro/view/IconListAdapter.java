/*
 * Shows each entry as a row of the framework's select-dialog item layout, with the entry's icon,
 * if it has one, drawn at a fixed density-scaled size left of its label. ArrayAdapter binds the
 * label in getView before the icon is added.
 */
package com.galvitro.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of apps for a chooser dialog: each row shows the item's icon left of its toString() label.
 */
public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconContainer> {

    private static final int ICON_SIZE_DP = 32;
    private static final int ICON_PADDING_DP = 16;

    public IconListAdapter(Context context, List<? extends IconContainer> items) {
        // The items are copied into a List of the interface type, as ArrayAdapter does not accept
        // a List of a subtype.
        super(context, android.R.layout.select_dialog_item, android.R.id.text1,
                new ArrayList<IconContainer>(items));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        float density = getContext().getResources().getDisplayMetrics().density;
        Drawable icon = getItem(position).getIcon();
        if (icon != null) {
            // setCompoundDrawables needs bounds already set; at density 2.0 the icon is 64 x 64
            // px.
            int size = (int) (ICON_SIZE_DP * density);
            icon.setBounds(0, 0, size, size);
        }
        // A null icon clears any icon left on a reused row view.
        textView.setCompoundDrawables(icon, null, null, null);
        textView.setCompoundDrawablePadding((int) (ICON_PADDING_DP * density));
        return textView;
    }

    /**
     * An entry of the list: its label is its toString().
     */
    public interface IconContainer {
        Drawable getIcon();
    }
}
