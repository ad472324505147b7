/*
 * Fills a list with album rows by copying each AlbumListRow's icon, text and click handler into a
 * listlayout_album view. getView looks up the row by position in the list given to the constructor
 * and inflates a new view only when the list hands back no recycled one.
 */
package com.galvitro.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.R;

import java.util.List;

public class AlbumListArrayAdapter extends ArrayAdapter<AlbumListRow> {

    /**
     * This is the same list handed to ArrayAdapter, so getView reads from the list the adapter
     * counts.
     */
    private List<AlbumListRow> rows;
    private LayoutInflater inflater;

    public AlbumListArrayAdapter(
            Context context,
            int resourceIdOfListLayout,
            List<AlbumListRow> rows) {

        super(context, resourceIdOfListLayout, rows);

        this.rows = rows;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflating can be heavy, so we don't want to do it (if possible)
        View viewForRow = convertView;
        if (viewForRow == null) {

            viewForRow = inflater.inflate(R.layout.listlayout_album, null);
        }

        AlbumListRow row = rows.get(position);

        ImageView iconImage = (ImageView) viewForRow.findViewById(R.id.album_list_icon);
        iconImage.setImageDrawable(row.getIcon());

        TextView text = (TextView) viewForRow.findViewById(R.id.album_list_text);
        text.setText(row.getText());

        // The listener is set on the inner album_list_row layout on every bind, so a recycled view
        // drops the previous row's handler and takes this row's.
        LinearLayout viewRow = (LinearLayout) viewForRow.findViewById(R.id.album_list_row);
        viewRow.setOnClickListener(row.getOnClickListener());

        return viewForRow;
    }
}
