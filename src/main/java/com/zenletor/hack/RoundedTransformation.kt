/*
 * Picasso transformation that crops an image to a square, can tint it first, and draws it with
 * rounded corners over the theme's popup background colour.
 */
package com.zenletor.hack

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

class RoundedTransformation(private val radius: Float? = null, private val shouldTint: Boolean = false) : Transformation {
    override fun key() = "rounded"
    override fun transform(bitmap: Bitmap): Bitmap {
        val b = if (shouldTint) {
            bitmap.tinted()
        } else {
            bitmap
        }
        // For a 300×200 image, size is 200, and with no radius the corner radius is 100, which
        // gives a circle. The shader starts at the origin, so the top-left square is kept.
        val size = Math.min(b.getWidth(), b.getHeight())
        val output = Bitmap.createBitmap(size, size, b.config ?: Bitmap.Config.ARGB_8888)

        val canvas = Canvas(output)

        val paint = Paint()
        paint.setShader(BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
        paint.setAntiAlias(true)
        // DST_OVER paints the popup colour behind transparent pixels inside the rounded shape.
        paint.setColorFilter(PorterDuffColorFilter(theme("popupbg"), PorterDuff.Mode.DST_OVER))

        val r = RectF(0f, 0f, size.toFloat(), size.toFloat())
        canvas.drawRoundRect(r, radius ?: size / 2f, radius ?: size / 2f, paint)
        b.recycle()

        // Picasso expects the input to be recycled when a new bitmap is returned, and with tinting
        // the tinted copy is recycled too.
        bitmap.recycle()
        return output
    }
}
