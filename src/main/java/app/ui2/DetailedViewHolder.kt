/*
 * Holds the views of one detailed list row, found once by id when the holder is built, so binding
 * code can fill the thumbnail, title, date, duration and size without searching the layout again.
 */
package app.ui2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dorvaren.app.R

class DetailedViewHolder(val adapter: VideoListAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val thumbnail: ImageView = itemView.findViewById(R.id.thumbnailImageView)
    val title: TextView = itemView.findViewById(R.id.titleTextView)
    val date: TextView = itemView.findViewById(R.id.dateTextView)
    val duration: TextView = itemView.findViewById(R.id.durationTextView)
    val size: TextView = itemView.findViewById(R.id.sizeTextView)
}
