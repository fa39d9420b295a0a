/*
 * Nullable article title, byline, excerpt and dir, all null by default.
 */
package com.zenletor.hack

open class ArticleMetadata(
    var title: String? = null,
    var byline: String? = null,
    var excerpt: String? = null,
    var dir: String? = null
)
