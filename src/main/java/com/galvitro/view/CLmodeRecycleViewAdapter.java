/*
 * Shows access points by their SSID in a RecyclerView, with the same flash-on-change, row-click
 * and popup-delete wiring as the bracket list. setItemList replaces both the list and the flash
 * marks. onBindViewHolder writes the SSID and uses up a mark when its row binds. getItemList gives
 * callers the current list, for example to read it after removals.
 */
package com.galvitro.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.lib.http.entity.AccessPoint;

import java.util.List;

/**
 * Lists access points by SSID. Each position passed to setItemList flashes on its next bind and is
 * then cleared.
 */
public class CLmodeRecycleViewAdapter extends RecyclerView.Adapter {

    /**
     * This is the fade-back time in ms for a flashing row.
     */
    private static final int FLASH_DURATION = 1000;

    private Context context;
    private List<AccessPoint> itemList;

    private OnItemClickListener onItemClickListener;
    private OnItemDeleteClickListener onItemDeleteClickListener;

    /**
     * Entries become -1 once used, and -1 matches no position.
     */
    private int[] changedRowPositions = new int[0];

    public CLmodeRecycleViewAdapter(Context context, List<AccessPoint> itemList) {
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
     * Nothing here notifies the RecyclerView; the caller has to call a notify method for the new
     * list to show.
     */
    public void setItemList(List<AccessPoint> itemList) {
        setItemList(itemList, new int[0]);
    }

    public void setItemList(List<AccessPoint> itemList,
                            @NonNull int... changedRowPositions
    ) {
        // The array is cloned so that marking entries -1 during binds leaves the caller's array
        // untouched.
        this.changedRowPositions = changedRowPositions.clone();
        this.itemList = itemList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(
                R.layout.cl_mode_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        TextView text_item = (TextView) holder.itemView.findViewById(R.id.cl_mode_list_value);
        String settingValue;

        settingValue = itemList.get(position).getSsid();
        // The leading newline puts the SSID on the second line of the text view, and the colour is
        // forced to black on every bind.
        text_item.setText("\n" + settingValue);
        text_item.setTextColor(Color.BLACK);

        // The background of each listed row must be a TransitionDrawable. It shows its second
        // layer at once, then fades back, and the entry is cleared so this row flashes only on
        // this bind.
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
        // A null list counts as empty.
        return (itemList == null) ? 0 : itemList.size();
    }

    /**
     * Removal edits the caller's list in place and redraws all rows. Flash marks are not shifted.
     */
    public void remove(int position) {
        itemList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Returns the field itself, so the caller sees and shares the same list the adapter reads.
     */
    public List<AccessPoint> getItemList() {
        return itemList;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView menuView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.cl_mode_list_value);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
                    // The popup gets the PopupMenu style through a themed wrapper, while the row
                    // views use the plain context.
                    Context wrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
                    final PopupMenu popup = new PopupMenu(wrapper, v);
                    popup.getMenuInflater().inflate(R.menu.menu_cl_popup, popup.getMenu());

                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Any popup item counts as delete; the MenuItem is not inspected.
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
