/*
 * Three switches for article grabbing, each true by default.
 */
package com.zenletor.hack

open class ArticleGrabberOptions(
    var stripUnlikelyCandidates: Boolean = true,
    var weightClasses: Boolean = true,
    var cleanConditionally: Boolean = true
)
