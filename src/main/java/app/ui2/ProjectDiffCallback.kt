/*
 * Lets DiffUtil match rows by id and redraw a matched row only when Project.equals reports a
 * change.
 */
package app.ui2

import androidx.recyclerview.widget.DiffUtil

/**
 * The project list's diff: the same item when the ids are equal, the same contents when equal.
 */
class ProjectDiffCallback : DiffUtil.ItemCallback<Project>() {
    override fun areItemsTheSame(oldItem: Project, newItem: Project) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: Project, newItem: Project) = oldItem == newItem
}
