/*
 * When the theme-change animation ends, clears the shared themeChangingImageViewVisible flag and
 * removes the given image view.
 */
package com.zenletor.hack

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.ImageView

    class ThemeChangeAnimatorListener(private val view: ImageView) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            themeChangingImageViewVisible = false
            view.removeSelf()
        }
    }
