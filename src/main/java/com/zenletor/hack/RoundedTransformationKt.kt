/*
 * Recolours a bitmap to a single tint while keeping its alpha, shrunk inside an unpainted margin.
 */
@file:JvmName("RoundedTransformationKt")

package com.zenletor.hack

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF

fun Bitmap.tinted(tint: Int = theme("placeholder"), padding: Float = 20f): Bitmap {
    val paint = Paint()
    paint.setColorFilter(PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN))

    val result = Bitmap.createBitmap(getWidth(), getHeight(), config ?: Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)

    // Each side is inset by padding, so a 100×100 bitmap with padding 20 is scaled into the 60×60
    // square at (20, 20).
    canvas.drawBitmap(this, null, RectF(padding, padding, (getWidth() - padding), (getHeight() - padding)), paint)
    return result
}
