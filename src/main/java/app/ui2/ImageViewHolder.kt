/*
 * Holds the single thumbnail view of a grid cell, found once by id when the holder is built.
 */
package app.ui2

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import dorvaren.app.R

class ImageViewHolder(val adapter: VideoListAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val thumbnail: ImageView = itemView.findViewById(R.id.gridThumbnailImageView)
}
