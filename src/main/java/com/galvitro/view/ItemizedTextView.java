/*
 * Compound view that inflates a header and content pair of text views into itself and fills them
 * from two XML attributes.
 */
package com.galvitro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.R;

public class ItemizedTextView extends LinearLayout {

    public ItemizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index, 0 as header and 1 as content, and the array is recycled
        // before inflation since only the strings are kept.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ItemizedTextView);
        String itemHeaderText = array.getString(0);
        String contentText = array.getString(1);
        array.recycle();
        View layout = LayoutInflater.from(context).inflate(R.layout.itemized_textview, this);
        ((TextView)layout.findViewById(R.id.item_header)).setText(itemHeaderText);
        ((TextView)layout.findViewById(R.id.content)).setText(contentText);
    }
}
