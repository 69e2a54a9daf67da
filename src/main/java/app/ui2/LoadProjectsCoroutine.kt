package app.ui2

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dorvaren.app.MainActivity
import kotlinx.coroutines.flow.FlowCollector

suspend fun loadProjectsCoroutine(activity: MainActivity, recyclerView: RecyclerView, textView: TextView) {
    val repository = activity.projectRepository
    val flow = repository.dao.observeAllProjects()
    val collector = ProjectListCollector(recyclerView, textView)
    // collect suspends until the flow completes or the calling coroutine is cancelled. It does not
    // return after the first emission.
    flow.collect(collector)
}

/**
 * MainActivity's name for the load: collects the saved projects into its list.
 */
class LoadProjectsCoroutine(private val activity: MainActivity, private val recyclerView: RecyclerView, private val textView: TextView) {
    suspend fun run() = loadProjectsCoroutine(activity, recyclerView, textView)
}

/**
 * Shows each emitted project list in the list's adapter, and the empty state when it has none.
 */
private class ProjectListCollector(private val recyclerView: RecyclerView, private val emptyState: TextView) : FlowCollector<List<Project>> {
    override suspend fun emit(value: List<Project>) {
        (recyclerView.adapter as VideoListAdapter).submitList(value)
        emptyState.visibility = if (value.isEmpty()) View.VISIBLE else View.GONE
    }
}
