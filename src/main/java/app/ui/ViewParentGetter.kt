/*
 * Holds a function reference that returns a ViewParent's own parent.
 */
package app.ui

import android.view.ViewParent

object ViewParentGetter {
    @JvmField
    val INSTANCE: (ViewParent) -> ViewParent? = ViewParent::getParent
}
