/*
 * Holds one action sheet row: label, click listener, highlight flag.
 */
package com.zenletor.hack

data class Action(val title: String,
                  val listener: SafeClickListener,
                  val isHighlighted: Boolean = false)
