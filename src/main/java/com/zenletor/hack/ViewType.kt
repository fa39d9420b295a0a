/*
 * Cell view types; findByValue turns an ordinal back into its constant, or returns null if none
 * matches.
 */
package com.zenletor.hack

enum class ViewType {
    Hidden, Minimal, VerySimple, Detail, DetailWithSubtitle, SelfPost, Comment, CommentWithParent;

    companion object {
        private val VALUES = values()

        fun findByValue(code: Int) = VALUES.firstOrNull { it.ordinal == code }
    }
}
