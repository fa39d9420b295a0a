/*
 * Pairs a setting title with an optional callback that receives the fragment.
 */
package com.zenletor.hack

data class ClickableSetting (
    val title: String,
    val afterChangeListenerExtraSteps:(
        ((GodFragment) -> Unit)?
    )=null,
)
