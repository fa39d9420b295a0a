package com.zenletor.hack

import android.widget.ImageButton
import kotlin.jvm.functions.Function1

/**
 * Predicate that is true only for ImageButton instances; null and other types give false.
 */
object ImageButtonFilter : Function1<Any?, Boolean> {
    override fun invoke(p: Any?): Boolean {
        return p is ImageButton
    }
}
