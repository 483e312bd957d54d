/*
 * Binds a fixed list of news items to RecyclerView rows inflated from list_item, each showing a
 * headline and a localized publication date. Headlines of items for which isPriority holds get a
 * warning prefix. Tapping a row passes the item's url to the supplied listener, or an empty string
 * when the url is null.
 */
package com.tortavex

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Locale

class ItemAdapter(
    private val items: List<RssRequest.NewsItem>,
    private val clickListener: ItemClickListener
) : RecyclerView.Adapter<ItemAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(position)
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(position: Int) {
            val context = itemView.context
            val currentItem = items[position]

            val headline = itemView.findViewById<TextView>(R.id.headline)
            headline.text = if (isPriority(currentItem)) {
                "⚠️ ${currentItem.title}"
            } else {
                currentItem.title
            }

            val details = itemView.findViewById<TextView>(R.id.subheading)
            // MEDIUM date and SHORT time styles in the device's default locale, so the text
            // follows the user's settings.
            val formatter = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT,
                Locale.getDefault()
            )
            details.text = formatter.format(currentItem.pubDate)

            // The listener is set again on every bind, so a recycled row reports the item it now
            // shows.
            itemView.setOnClickListener {
                clickListener.onItemClick(currentItem.url ?: "")
            }
        }
    }

    interface ItemClickListener {
        fun onItemClick(url: String)
    }
}
