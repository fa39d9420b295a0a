/*
 * A predicate that is true only for ImageButton instances, false for null.
 */
package com.zenletor.hack

import android.widget.ImageButton

object ImageButtonFilter : (Any?) -> Boolean {
    override fun invoke(p: Any?): Boolean {
        return p is ImageButton
    }
}
