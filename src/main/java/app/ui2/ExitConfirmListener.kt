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
        val jobId = a.transcriptionJobId
        // Runs only when saving was requested and the job id is non-empty. It is launched on
        // GlobalScope, so it can outlive the activity that is released and finished right after
        // without waiting.
        if (saveRequested && jobId != null && jobId.length != 0) {
            try {
                GlobalScope.launch(Dispatchers.IO) {
                    CancelTranscribeCoroutine(a, jobId).run()
                }
            } catch (e: Exception) {
                // ignored
            }
        }
        a.releaseResources()
        a.finish()
    }
}
