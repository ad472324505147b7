/*
 * Shows a list of strings in a RecyclerView, one row per string, and reports each row tap to the
 * listener with the row's current position and text. The adapter keeps the list the caller passed
 * in, so remove edits that same list before telling RecyclerView which row went away, and getItem
 * reads straight from it.
 */
package com.galvitro.ui.connection

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galvitro.databinding.ListItemSelectConnectionBinding

class SelectConnectionAdapter(
    private val selectConnectionList: MutableList<String>,
    private val listener: OnListener,
) : RecyclerView.Adapter<SelectConnectionAdapter.ViewHolder>() {
    inner class ViewHolder(val binding: ListItemSelectConnectionBinding) : RecyclerView.ViewHolder(binding.root) {
        val linearLayout = binding.linearLayout
        val titleText = binding.titleText
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ListItemSelectConnectionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val selectConnectionList = selectConnectionList[position]
        holder.titleText.text = selectConnectionList
        holder.linearLayout.setOnClickListener {
            // this.selectConnectionList is the adapter's list, not the local String shadowing it.
            // The position is read from the holder at click time.
            val currentPosition = holder.adapterPosition
            // A tap can arrive while the holder is no longer tied to a row, for example just after
            // its row was removed; such taps are dropped.
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            listener.onItemClick(currentPosition, this.selectConnectionList[currentPosition])
        }
    }

    override fun getItemCount(): Int = selectConnectionList.size

    fun remove(position: Int) {
        selectConnectionList.removeAt(position)
        // Only the removed row is announced, so rows after it are not rebound and their bound
        // positions go stale. Reading the position at tap time keeps their clicks pointing at the
        // right entry.
        notifyItemRemoved(position)
    }

    fun getItem(position: Int): String = selectConnectionList[position]

    interface OnListener {
        fun onItemClick(position: Int, item: String)
    }
}
