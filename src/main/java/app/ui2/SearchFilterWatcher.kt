/*
 * Filters radio-button rows as the user types and keeps the group's checked button in step. Each
 * edit hides the rows whose R.id.text label does not contain the query, ignoring case. A non-empty
 * query clears the check. An empty query shows every row and re-checks the row whose tag equals
 * tagHolder.element.
 */
package app.ui2

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import dorvaren.app.R
import kotlin.jvm.internal.Ref
import kotlin.text.contains

/** Text watcher for search functionality */
class SearchFilterWatcher(
    private val items: List<Pair<LinearLayout, RadioButton>>,
    private val radioGroup: RadioGroup,
    private val tagHolder: Ref.ObjectRef<*>,
    private val mode: Int,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val query = s?.toString()?.lowercase() ?: ""
        for (holder in items) {
            val matches = query.isEmpty() || holder.first.findViewById<TextView>(R.id.text).text.toString().lowercase().contains(query)
            holder.first.visibility = if (matches) View.VISIBLE else View.GONE
        }
        if (query.isNotEmpty()) {
            radioGroup.clearCheck()
        } else {
            val selectionKey = tagHolder.element
            // Without a row matching the remembered tag, fall back to a default radio button
            val targetRadio =
                items.firstOrNull { it.first.tag == selectionKey }?.second
                    ?: if (mode == 0) {
                        // Mode 0 falls back to the radio button whose view id is 0. Other modes
                        // fall back to the first row. If neither exists, the current check is left
                        // unchanged.
                        items.firstOrNull { it.second.id == 0 }?.second
                    } else {
                        items.firstOrNull()?.second
                    }
            if (targetRadio != null) {
                radioGroup.check(targetRadio.id)
            }
        }
    }
}
