package app.ui2

import android.view.View

class ProjectLongClickListener(
    val adapter: VideoListAdapter,
    val project: Project
) : View.OnLongClickListener {
    /**
     * Returning true consumes the long press. Nothing happens if onItemLongClick is unset.
     */
    override fun onLongClick(view: View): Boolean {
        adapter.onItemLongClick?.invoke(project);
        return true;
    }
}
