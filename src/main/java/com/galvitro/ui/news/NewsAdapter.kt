/*
 * Shows a fixed list of RSS entries as clickable rows, each with a title and a formatted published
 * date, and colors the titles of important entries. Holders are inflated from the news item layout
 * and filled by position from the constructor list. A click on a row is passed to the listener
 * with its position and entry.
 */
package com.galvitro.ui.news

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvitro.R
import com.galvitro.common.utils.DateTimeUtil
import com.galvitro.databinding.ListItemNewsBinding
import com.galvitro.db.entity.RssEntity

class NewsAdapter(
    private val context: Context,
    private val rssEntityList: List<RssEntity>,
    private val listener: OnListener
) :
    RecyclerView.Adapter<NewsAdapter.ViewHolder>() {
    interface OnListener {
        fun onItemClick(position: Int, item: RssEntity)
    }

    inner class ViewHolder(val binding: ListItemNewsBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val linearLayout: LinearLayoutCompat = binding.linearLayout
        val titleText: AppCompatTextView = binding.titleText
        /**
         * Keeps the title's original color list from inflation, so a recycled row can drop the
         * important color.
         */
        val titleTextColors = binding.titleText.textColors
        val dateText: AppCompatTextView = binding.dateText
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding =
            ListItemNewsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val item = rssEntityList[position]
        holder.titleText.text = item.title
        if (item.important) {
            holder.titleText.setTextColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.important_news,
                    null
                )
            )
        } else {
            // Without this reset, a holder that last showed an important entry would keep that
            // color when it shows an ordinary one.
            holder.titleText.setTextColor(holder.titleTextColors)
        }
        holder.dateText.text = DateTimeUtil.changeRssDateTime(context, item.published)
        holder.linearLayout.setOnClickListener {
            // Uses the position captured at bind time and reads the entry from the list again at
            // that index.
            listener.onItemClick(position, rssEntityList[position])
        }
    }

    override fun getItemCount(): Int {
        return rssEntityList.size
    }
}
