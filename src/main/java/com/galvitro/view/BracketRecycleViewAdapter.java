/*
 * Shows bracket shots, one row per BracketParameters, each with a two-digit index and a summary of
 * shutter speed, ISO and white balance. setItemList swaps in the list and records which positions
 * should flash, and onBindViewHolder uses up those marks as the rows bind. Each holder wires its
 * listeners once, when it is created. A tap on a row reports the row's layout position to the item
 * click listener. The row's menu opens a popup, and a choice there reports the position to the
 * delete listener.
 */
package com.galvitro.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.camera.settingvalue.AppColorTemperature;
import com.galvitro.camera.settingvalue.AppShutterSpeed;
import com.galvitro.lib.http.entity.BracketParameters;

import java.util.List;

public class BracketRecycleViewAdapter extends RecyclerView.Adapter {

    /**
     * This is the length in ms of the fade back after a changed row flashes.
     */
    private static final int FLASH_DURATION = 1000;

    private Context context;
    private List<BracketParameters> itemList;

    private OnItemClickListener onItemClickListener;
    private OnItemDeleteClickListener onItemDeleteClickListener;

    /**
     * Holds the positions to flash on their next bind. Used entries are set to -1, which matches
     * no position.
     */
    private int[] changedRowPositions = new int[0];

    public BracketRecycleViewAdapter(Context context, List<BracketParameters> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemDeleteClickListener(OnItemDeleteClickListener onItemDeleteClickListener) {
        this.onItemDeleteClickListener = onItemDeleteClickListener;
    }

    /**
     * Replaces the list with no rows marked to flash. Nothing here notifies the RecyclerView, so
     * the caller must call a notify method for the change to show.
     */
    public void setItemList(List<BracketParameters> itemList) {
        setItemList(itemList, new int[0]);
    }

    public void setItemList(List<BracketParameters> itemList,
                            @NonNull int... changedRowPositions
    ) {
        // The array is cloned, so setting used marks to -1 in onBindViewHolder doesn't write into
        // the caller's array.
        this.changedRowPositions = changedRowPositions.clone();
        this.itemList = itemList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(
                R.layout.bracket_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        TextView text_index = (TextView) holder.itemView.findViewById(R.id.bracket_list_index);
        String strIndex;

        // The index is shown 1-based and padded to two digits: position 0 gives "01" and position
        // 11 gives "12". From position 99 up the text just grows, for example "100".
        strIndex = String.format("%02d", position + 1);
        text_index.setText(strIndex);


        TextView text_item = (TextView) holder.itemView.findViewById(R.id.bracket_list_value);
        String settingValue;

        // Each part fills a string resource with a formatted value. Shutter speed and colour
        // temperature go through AppShutterSpeed and AppColorTemperature first, while ISO uses its
        // own toString.
        String sShutter = context.getString(R.string.bracket_setting_shutter_speed, AppShutterSpeed.get(itemList.get(position).getShutterSpeed()).toString(context));
        String sIso = context.getString(R.string.bracket_setting_iso, itemList.get(position).getIso().toString());
        String sWb = context.getString(R.string.bracket_setting_WB, AppColorTemperature.getFromValue(itemList.get(position).getColorTemperature()).toString(context));
        settingValue = sShutter + ", " + sIso + ", " + sWb;

        text_item.setText(settingValue);

        // Row backgrounds must be TransitionDrawable or the cast fails. startTransition(0) jumps
        // to the second layer at once, and reverseTransition fades back to the first over
        // FLASH_DURATION ms.
        // Each position is used up by the row that binds it, so a later bind of that row does
        // not flash again.
        for (int i = 0; i < changedRowPositions.length; i++) {
            if (position == changedRowPositions[i]) {
                TransitionDrawable background
                        = (TransitionDrawable) holder.itemView.getBackground();
                background.startTransition(0);
                background.reverseTransition(FLASH_DURATION);
                changedRowPositions[i] = -1;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of failing.
        return (itemList == null) ? 0 : itemList.size();
    }

    /**
     * Removes from the list shared with the caller and rebinds every row. Flash marks are
     * positions, not items, so the removal does not shift them.
     */
    public void remove(int position) {
        itemList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The position is read at click time with getLayoutPosition, so it matches where the row is
     * shown at that moment, not where it was when the holder was created.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView menuView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.bracket_list_value);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click listener is optional; with none set, taps do nothing.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, getLayoutPosition());
                    }
                }
            });
            //sub menu event
            menuView = (TextView) itemView.findViewById(R.id.list_item_menu);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu popup = new PopupMenu(context, v);
                    popup.getMenuInflater().inflate(R.menu.menu_bracket_popup, popup.getMenu());

                    popup.show();

                    // Every popup item is treated as delete; the chosen MenuItem is not checked.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            onItemDeleteClickListener.onItemDeleteClick(getLayoutPosition());
                            return true;
                        }
                    });
                }
            });
        }
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemDeleteClickListener {
        void onItemDeleteClick(int position);
    }

}
