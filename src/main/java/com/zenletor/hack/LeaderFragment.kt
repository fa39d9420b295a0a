/*
 * Fragment that turns on swipe-to-refresh and reloads on creation and on each pull by clearing its
 * bar buttons and adapters, then fetching leaders again.
 */
package com.zenletor.hack

class LeaderFragment : GodFragment() {
    fun addPageSpecificTopRightButtons() {
        addNavBarButtons(listOf(searchButtonPair))
        themeForPageSpecificViews()
    }

    override fun onCreateForChild() {
        // Swipe to refresh
        refreshView.isEnabled = true
        refreshView.setOnRefreshListener {
            refreshStuff()
        }
        refreshStuff()
    }

    override fun refreshStuff() {
        // Cleared first so a refetch does not stack buttons or sections on old ones.
        rightBarButtons.removeAllViews()
        whichAdapter().removeAllAdapters()
        fetchLeaders(this)
    }
}
