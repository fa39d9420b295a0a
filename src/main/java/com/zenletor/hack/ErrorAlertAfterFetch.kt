/*
 * Presents a fixed rate-limit error alert on the fragment, with a callback that calls its
 * refreshStuff.
 */
package com.zenletor.hack

fun showErrorAlert(fragment: DetailFragment) {
    fragment.presentAlert(
        {
            fragment.refreshStuff()
        },
        "Possible Error",
        "Hacker News website responded with error. Make sure you are logged in as anonymous accounts are rate limited.",
        "Retry"
    )
}
