/*
 * The tab at position 1 selects ANIMATION mode and every other position NORMAL; the mode is stored
 * on the fragment before the templates are rebuilt with it.
 */
package app.ui2

import com.google.android.material.tabs.TabLayout

class TabSelectionListener(private val owner: TemplatesFragment) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        // Convert tab position to DisplayMode
        val newMode = if (tab.position == 1) DisplayMode.ANIMATION else DisplayMode.NORMAL
        owner.currentMode = newMode
        owner.populateTemplates(newMode)
    }

    override fun onTabReselected(tab: TabLayout.Tab) {}
    override fun onTabUnselected(tab: TabLayout.Tab) {}
}
