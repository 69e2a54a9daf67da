package app.ui2

import android.view.View

import androidx.core.widget.NestedScrollView

import com.google.android.material.tabs.TabLayout
import app.ui2.TextStyleFragment as PaywallScreen

/**
 * Listens for tab switches in the paywall to update the shown views
 * and to hide the keyboard when a tab other than the first is selected.
 */
internal class PaywallTabListener(
    private val owner: PaywallScreen,
    private val topBar: View,
    private val contentView: View,
    private val footerView: View,
    private val ctaView: View,
    private val scrollView: androidx.core.widget.NestedScrollView,
) : TabLayout.OnTabSelectedListener {
    /**
     * Unselect and reselect are ignored, so reselecting a tab does not rerun showTabContent. Only
     * tab 0 keeps the keyboard open.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        PaywallScreen.showTabContent(topBar, contentView, footerView, ctaView, scrollView, tab.position)
        if (tab.position != 0) owner.hideKeyboard()
    }
    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTabReselected(tab: TabLayout.Tab) {}
}
