/*
 * Plain holder for four inset values, each defaulting to zero.
 */
package com.zenletor.hack

data class SafeArea(val topSafearea: Int = 0, val rightSafeArea: Int = 0, val bottomSafearea: Int = 0, val leftSafeArea: Int = 0)
