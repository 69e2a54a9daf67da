/*
 * Connects a TabLayout to TextStyleFragment's panels. Every selection hands the four panels, the
 * scroll view and the new tab's position to showPanel, which picks what to show.
 */
package app.ui2

import android.view.View

import androidx.core.widget.NestedScrollView

import com.google.android.material.tabs.TabLayout

/**
 * Listens for tab switches in the fragment to update the shown views
 * and to hide the keyboard when a tab other than the first is selected.
 */
internal class TextStyleTabListener(
    private val owner: TextStyleFragment,
    private val editPanel: View,
    private val fontPanel: View,
    private val backgroundPanel: View,
    private val positionPanel: View,
    private val scrollView: NestedScrollView,
) : TabLayout.OnTabSelectedListener {
    /**
     * Unselect and reselect are ignored, so reselecting a tab does not rerun showPanel. Only
     * tab 0 keeps the keyboard open.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        TextStyleFragment.showPanel(editPanel, fontPanel, backgroundPanel, positionPanel, scrollView, tab.position)
        if (tab.position != 0) owner.hideKeyboard()
    }
    /**
     * With these left empty, a tap on the tab that is already selected changes nothing, not even
     * the keyboard.
     */
    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTabReselected(tab: TabLayout.Tab) {}
}
