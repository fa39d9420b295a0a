/*
 * Draws the drawable vertically centred on the text line instead of resting it on the baseline,
 * and reserves the drawable's right bound as its width.
 */
package com.zenletor.hack

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * An ImageSpan drawn centred on the text's height rather than sitting on the baseline.
 */
class VerticalImageSpan(drawable: Drawable) : ImageSpan(drawable) {
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int = drawable.bounds.right

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val fm = paint.fontMetricsInt
        canvas.save()
        // y + (descent + ascent) / 2 is the text's middle. With ascent -20, descent 6 and a 16 px
        // image, the top lands at y - 7 - 8 = y - 15.
        canvas.translate(x, (y + (fm.descent + fm.ascent) / 2 - drawable.bounds.height() / 2).toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }
}
