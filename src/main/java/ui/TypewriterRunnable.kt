/*
 * Reposts itself on the TextView until the whole text is shown. The shared IntRef holds the next
 * prefix length from one run to the next.
 */
package ui

import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Typewriter step for a title: shows one more character of [text] every 120 ms until it is whole.
 */
class TypewriterRunnable(
    private val index: Ref.IntRef,
    private val text: String,
    private val textView: TextView,
    private val kind: Int
) : Runnable {
    override fun run() {
        // <= lets the last run show the full text. Starting from 0, "Hi" shows "", then "H", then
        // "Hi", and a fourth run stops.
        if (index.element <= text.length) {
            textView.text = text.substring(0, index.element)
            index.element++
            textView.postDelayed(this, 120)
        }
    }
}
