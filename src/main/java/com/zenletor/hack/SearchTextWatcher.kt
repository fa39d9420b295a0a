/*
 * Debounces search bar edits and then runs the search. The caller owns both refs, which keep the
 * last query and the pending job across edits. Each new query cancels the pending job and launches
 * another in the fragment's lifecycle scope, waiting 300 ms when the text is not blank. The job
 * then either recomputes comment matches and jumps to the first one, or clears the adapters and,
 * in a DetailFragment, fetches posts.
 */
package com.zenletor.hack

import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchTextWatcher(
    private val previousSearchbarText: Ref.ObjectRef<String?>,
    private val executeSearchWhenReady: Ref.ObjectRef<Job?>,
    private val fragment: GodFragment
) : TextWatcher {

    override fun beforeTextChanged(source: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(source: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(source: Editable?) {
        // Blank text becomes null and other text is trimmed, so "a " after "a" returns early as
        // the same query.
        val searchbarText = source?.let { if (!it.isBlank()) source.toString() else null }?.trim()

        if (previousSearchbarText.element == searchbarText) return
        previousSearchbarText.element = searchbarText

        // Cancelling the pending job means only the latest text reaches the search.
        executeSearchWhenReady.element?.cancel(null)

        executeSearchWhenReady.element = fragment.lifecycleScope.launch {
            // Non-blank text waits 300 ms so fast typing cancels earlier jobs; cleared text runs
            // at once.
            if (!searchbarText.isNullOrBlank()) {
                fragment.shouldSearchInComments()
                delay(300)
            }

            if (fragment.shouldSearchInComments()) {
                fragment.searchMatchedIds.clear()
                fragment.postProcessAllItems()
                fragment.adapter.notifyDataSetChanged()
                // The index starts at the first match, or null when nothing matched.
                fragment.currentSearchIndex = if (fragment.searchMatchedIds.isNotEmpty()) 0 else null
                fragment.goToSearchResultIfCan()
            } else {
                val adapterType = fragment.whichAdapter()
                adapterType.removeAllAdapters()
                // Posts are fetched only for non-null text in a DetailFragment.
                searchbarText?.let {
                    if (fragment is DetailFragment) fetchPosts(fragment)
                }
            }
        }
    }
}
