/*
 * Routes dialog button clicks by mode: modes 0 and 1 both confirm on the main activity, and any
 * other mode dismisses the dialog, clears the billing error state and reloads offerings.
 */
package app.ui2

import android.content.DialogInterface
import dorvaren.app.MainActivity

internal class DialogClickHandler(val target: kotlin.Any?, val mode: Int) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        when (mode) {
            0 -> { (target as MainActivity).onDialogConfirmed() }
            1 -> { (target as MainActivity).onDialogConfirmed() }
            else -> {
                val manager = target as RevenueCatManager
                di!!.dismiss(); manager.errorMessage.value = null; manager.errorCode.value = null; manager.loadOfferings(false)
            }
        }
    }
}
