package app.ui2

import android.view.View

class ProjectLongClickListener(
    val adapter: VideoListAdapter,
    val project: ProjectEntity
) : View.OnLongClickListener {
    /**
     * Returning true consumes the long press. Nothing happens if onAddClick is unset.
     */
    override fun onLongClick(view: View): Boolean {
        adapter.onAddClick?.invoke(project);
        return true;
    }
}
