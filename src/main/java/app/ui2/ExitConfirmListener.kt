package app.ui2

import android.content.DialogInterface
import dorvaren.app.VideoEditorActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ExitConfirmListener(val activity: VideoEditorActivity, val saveRequested: Boolean) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val a = activity
        val project = a.projectId
        // Runs only when saving was requested and the project id is non-empty. It is launched on
        // GlobalScope, so it can outlive the activity that is released and finished right after
        // without waiting.
        if (saveRequested && project != null && project.length != 0) {
            try {
                GlobalScope.launch(Dispatchers.IO) {
                    CancelTranscribeCoroutine(a, project).run()
                }
            } catch (e: Exception) {
                // ignored
            }
        }
        a.releaseResources()
        a.finish()
    }
}
