package app.ui2

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dorvaren.app.MainActivity

suspend fun loadProjectsCoroutine(activity: MainActivity, recyclerView: RecyclerView, textView: TextView) {
    val repository = activity.projectRepository
    val flow = repository.dao.observeAllProjects()
    val collector = W5.f_2(activity, recyclerView, textView, 3)
    // collect suspends until the flow completes or the calling coroutine is cancelled. It does not
    // return after the first emission.
    flow.collect(collector)
}
