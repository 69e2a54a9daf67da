/*
 * Shows saved projects in a RecyclerView with an add card in front of them. When the list holds
 * projects, the adapter reports one extra row, gives position 0 view type 1 for the add card and
 * shifts every other position back by one to reach its project. An empty list shows no rows at
 * all, not even the add card. Project rows fill in name, date, duration, subtitle count and
 * thumbnail, and rows forward taps to the nullable callbacks given to the constructor.
 */
package app.ui2

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import dorvaren.app.R

class VideoListAdapter(
    val onItemClick: ((Project) -> Unit)?,
    val onThumbnailMissing: ((String) -> Unit)?,
    val onItemLongClick: ((Project) -> Unit)?,
    val onAddClick: (() -> Unit)?,
) : ListAdapter<Project, RecyclerView.ViewHolder>(ProjectDiffCallback()) {

    override fun getItemCount(): Int {
        val itemCount = currentList.size
        // Three projects give four rows; zero projects give zero.
        return if (itemCount > 0) itemCount + 1 else itemCount
    }

    /**
     * Type 1 is the add card and type 0 a project row, matching onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = if (position == 0 && currentList.isNotEmpty()) 1 else 0

    /**
     * The add card shifts every project row by one, so the list's own position updates do not fit
     * the rows: every row is bound again instead.
     */
    override fun onCurrentListChanged(previousList: List<Project>, currentList: List<Project>) = notifyDataSetChanged()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> DetailedViewHolder(
            this,
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_project_watermark, parent, false)
        )

        1 -> ImageViewHolder(
            this,
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_card_icon, parent, false)
        )

        else -> throw IllegalArgumentException("Unknown view type: $viewType")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DetailedViewHolder -> {
                // The add card takes position 0 when the list is not empty
                val actualPosition = if (currentList.isNotEmpty()) position - 1 else position
                // With three projects, position 2 binds getItem(1).
                val project = getItem(actualPosition)

                holder.title.text = project.name
                // Date reads updatedAt as epoch milliseconds, and a new formatter is built on each
                // bind.
                holder.date.text = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                    .format(Date(project.updatedAt))

                val durationMs = project.duration
                val durationText = if (durationMs <= 0) {
                    "0:00" // Default when no duration is set
                } else {
                    // Integer division drops the remainder: 125400 ms gives 125 s, so 2 minutes
                    // and 5 seconds, shown as 2:05; a positive duration under one second also
                    // shows 0:00.
                    val durationSeconds = durationMs / 1000
                    val minutes = durationSeconds / 60
                    val seconds = durationSeconds % 60
                    String.format(Locale.getDefault(), "%d:%02d", minutes, seconds)
                }
                holder.duration.text = durationText

                // Format subtitle count
                holder.size.text = "${project.subtitleCount} subtitles"

                val imageView = holder.thumbnail
                val thumbnailPath = project.thumbnailPath

                // A null path and a path to an absent file both take the placeholder branch.
                if (thumbnailPath != null && File(thumbnailPath).exists()) {
                    // Load thumbnail from file
                    try {
                        val bitmap = BitmapFactory.decodeFile(thumbnailPath)
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap)
                            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        } else {
                            // Fallback if file exists but can't be decoded
                            imageView.setImageResource(R.drawable.ic_attach_file)
                            imageView.scaleType = ImageView.ScaleType.CENTER
                        }
                    } catch (_: Exception) {
                        // Fallback to default icon
                        imageView.setImageResource(R.drawable.ic_attach_file)
                        imageView.scaleType = ImageView.ScaleType.CENTER
                    }
                } else {
                    // Use placeholder icon and request a thumbnail
                    imageView.setImageResource(R.drawable.ic_attach_file)
                    imageView.scaleType = ImageView.ScaleType.CENTER
                    // The request is made on each bind of such a row, so one project can trigger
                    // it more than once while its file stays absent.
                    onThumbnailMissing?.invoke(project.id)
                }

                // Set click listener
                holder.itemView.setOnClickListener {
                    // Listeners are set anew on every bind, so a recycled holder passes the
                    // project it now shows.
                    onItemClick?.invoke(project)
                }

                holder.itemView.setOnLongClickListener { _ ->
                    onItemLongClick?.invoke(project)
                    // Returning true also keeps a plain click from following the long press.
                    true // Consume the long click event
                }
            }

            is ImageViewHolder -> {
                val plusIcon = FontAwesomeIcons.renderIcon(
                    holder.itemView.context,
                    "plus",
                    32,
                    0xFF666666.toInt()
                )
                // When no icon is rendered, the holder keeps whatever drawable its layout or an
                // earlier bind gave it.
                if (plusIcon != null) {
                    holder.thumbnail.setImageDrawable(plusIcon)
                }
                holder.itemView.setOnClickListener { onAddClick?.invoke() }
            }
        }
    }
}
