/*
 * Presents a caller-titled alert whose callback calls the fragment's refreshStuff.
 */
package com.zenletor.hack

fun showRetryAlert(fragment: DetailFragment, title: String, subtitle: String) {
    fragment.presentAlert(
        {
            fragment.refreshStuff()
        }, title, subtitle, "Retry"
    )
}
