/*
 * Lists plugin objects as rows the user reorders by dragging, labelling the first three slots by
 * rank. Pressing a row's drag handle passes that row's holder to the listener. move reorders the
 * backing list and animates the shift, and getList returns that list in its current order.
 */
package com.galvitro.ui.plugin

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galvitro.R
import com.galvitro.databinding.ListItemPluginsBinding
import com.galvitro.thetalibrary.objects.PluginsObject

class PluginSortAdapter(
    val context: Context,
    private val pluginList: MutableList<PluginsObject>,
    private val onListener: OnListener,
) : RecyclerView.Adapter<PluginSortAdapter.ViewHolder>() {
    inner class ViewHolder(val binding: ListItemPluginsBinding) : RecyclerView.ViewHolder(binding.root) {
        val linearLayout = binding.linearLayout
        val titleText = binding.titleText
        val dragImage = binding.dragImage
        val checkBox = binding.checkBox
        val orderText = binding.orderText
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ListItemPluginsBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pluginsObject = pluginList[position]
        holder.dragImage.visibility = View.VISIBLE
        holder.checkBox.visibility = View.GONE
        holder.orderText.visibility = View.VISIBLE
        holder.orderText.text = pluginsObject.pluginName

        // Titles exist only for positions 0 to 2; a row at position 3 or later keeps whatever
        // title its view already had.
        when (position) {
            0 -> holder.titleText.text = context.getString(R.string.text_plugin_number_1)
            1 -> holder.titleText.text = context.getString(R.string.text_plugin_number_2)
            2 -> holder.titleText.text = context.getString(R.string.text_plugin_number_3)
        }
        // Returning true consumes every touch on the handle, while only the initial press reaches
        // the listener, giving one callback per press.
        holder.dragImage.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                onListener.onTouch(holder)
            }
            true
        }
    }

    override fun getItemCount(): Int = pluginList.size

    fun getItem(position: Int): PluginsObject = pluginList[position]

    /**
     * Returns the backing list itself, so it reflects every later move and remove.
     */
    fun getList(): List<PluginsObject> = pluginList

    /**
     * With [A, B, C], move(0, 2) removes A to get [B, C], then inserts it at index 2 to get [B, C,
     * A].
     */
    fun move(fromPosition: Int, toPosition: Int) {
        val plugin = pluginList[fromPosition]
        pluginList.removeAt(fromPosition)
        pluginList.add(toPosition, plugin)
        notifyItemMoved(fromPosition, toPosition)
    }

    fun remove(position: Int) {
        pluginList.removeAt(position)
        // Rebinding every row refreshes the rank titles, which depend on position.
        notifyDataSetChanged()
    }

    interface OnListener {
        fun onTouch(holder: ViewHolder)
    }
}
