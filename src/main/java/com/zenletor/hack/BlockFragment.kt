/*
 * Settings screen for the block list. It titles the page, adds an add button to the nav bar and
 * shows the saved entries through a BlockAdapter. The add button opens an alert with one text
 * field, and the typed text goes to doBlock, which saves it and puts it at the top of the list.
 */
package com.zenletor.hack

import android.text.SpannableString

class BlockFragment : GodFragment() {

    override fun onCreateForChild() {
        backButtonText.text = "Filters & block list"
        recyclerView.isVerticalScrollBarEnabled = false
        addNavBarButtons(
            listOf(
                R.drawable.add to SafeClickListener {
                    presentBlockFeedAlert(this)
                }
            )
        )
        whichAdapter().addAdapter(BlockAdapter(this, blockList()))
    }

    companion object {

        private fun presentBlockFeedAlert(fragment: BlockFragment) {
            presentAlert(
                fragment,
                title = "Block from feed",
                subtitle = SpannableString("Block domain suffix / usernames / keywords in the title. Matching is case-insensitive.\n\nExample: Mathematics\nExample: facebook.com\nExample: username"),
                textFields = listOf(CustomEditText(fragment.requireActivity().applicationContext).apply {
                    hint = "Text to block"
                }),
                proceedText = "Block",
                proceedAction = { blockFromAlertInput(fragment, it) }
            )
        }

        /**
         * Expects the alert to pass its text fields as a list and reads only the first field's
         * text; with no list or no field, nothing is blocked.
         */
        private fun blockFromAlertInput(fragment: BlockFragment, any: Any?) {
            ((any as? List<*>)?.firstOrNull() as CustomEditText?)?.text?.toString()?.let { doBlock(it, fragment) }
        }
    }
}
