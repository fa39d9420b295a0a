/*
 * Shows a user's page: on create and on each pull-to-refresh it clears the top-right buttons and
 * adapters, then calls fetchUser with the endpoint title. The search button is always offered, and
 * notifications and a confirmed log-out are added only when that title equals hnusername.
 */
package com.zenletor.hack

class UserFragment: GodFragment() {

    fun addPageSpecificTopRightButtons() {
        var viewsList = arrayListOf(searchButtonPair)
        if (this.endpoint?.title == hnusername) {
            viewsList.add(notificationButtonPair)
            viewsList.add(Pair(R.drawable.logout, SafeClickListener {
                presentAlert(this, {
                    logOut(this)
                    this.parentActivity?.onBackPressed()
                }, "Log out?", "Are you sure you want to log out?", "LOG OUT")
            }))
        }
        this.addNavBarButtons(viewsList)
        this.themeForPageSpecificViews()
    }

    override fun onCreateForChild() {
        this.recyclerView.isVerticalScrollBarEnabled = false
        this.refreshView.isEnabled = true
        this.refreshView.setOnRefreshListener {
            this.refreshStuff()
        }
        this.refreshStuff()
    }

    override fun refreshStuff() {
        // Clearing first keeps a refresh from leaving the previous result's buttons and cells
        // beside the new ones.
        this.rightBarButtons.removeAllViews()
        this.whichAdapter().removeAllAdapters()
        this.endpoint?.title?.let { title -> fetchUser(this, title) }
    }

}
