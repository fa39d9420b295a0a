/*
 * Groups a row's section and row with its absolute adapter position.
 */
package com.zenletor.hack

data class IndexPath(
    val section: Int,
    val row: Int,
    val absoluteAdapterPosition: Int
)
