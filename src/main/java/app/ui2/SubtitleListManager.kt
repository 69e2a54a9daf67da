/*
 * Keeps the in-memory subtitle list and the current selection, reporting list changes and
 * selection changes through two optional callbacks.
 */
package app.ui2

import dorvaren.app.SubtitleItem

internal class SubtitleListManager {

    internal val items: ArrayList<SubtitleItem> = ArrayList()
    internal var listener: ((List<SubtitleItem>) -> Unit)? = null
    internal var selectionChangeListener: ((SubtitleItem?) -> Unit)? = null
    internal var selectedSubtitle: SubtitleItem? = null

    /** Drops the item with this id, clearing the selection if it was selected. */
    internal fun removeItem(id: String) {
        // removeAll returns false when no item had this id, so an unknown id leaves the selection
        // and both listeners untouched.
        if (!items.removeAll { it.id == id }) return
        if (selectedSubtitle?.id == id) selectSubtitle(null)
        notifyListChanged()
    }

    internal fun notifyListChanged() {
        // Listeners receive a copy, so changes they make to it do not reach items.
        listener?.invoke(items.toList())
    }

    /**
     * A null or unknown id both clear the selection, and the selection listener is called even
     * when nothing changed.
     */
    internal fun selectSubtitle(targetId: String?) {
        var newSelection: SubtitleItem? = null
        if (targetId != null) {
            val found = this.items.find { it.id == targetId }
            newSelection = found
        }
        selectedSubtitle = newSelection
        selectionChangeListener?.invoke(newSelection)
    }

    internal fun findActiveItems(s: Long): ArrayList<SubtitleItem> {
        return this.items.filterTo(ArrayList()) { it.isActiveAt(s) }
    }

    internal fun updateItem(id: String, field: SubtitleItem): Boolean {
        var success: Boolean = false
        val index: Int = items.indexOfFirst { it.id == id }

        if (index >= 0 && field.isValid()) {
            // The id argument overrides whatever id the replacement carries, so the entry keeps
            // its identity. An unknown id or an item failing isValid returns false without
            // notifying anyone.
            val updatedItem = field.copy(id = id)
            this.items[index] = updatedItem
            if (selectedSubtitle?.id == id) {
                selectedSubtitle = updatedItem
                selectionChangeListener?.invoke(updatedItem)
            }
            notifyListChanged()
            success = true
        }
        return success
    }
}
