/*
 * Crops an image to its central square, paints it as a circle into a pooled bitmap and strokes a
 * ring over its edge. equals, hashCode and updateDiskCacheKey all use the same border width and
 * colour, so Glide treats transforms with equal settings as one cache entry.
 */
package app.media.glide

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Crops an image to a circle and rings it with a border of the given width (px) and colour.
 */
class GlideCircleBorderTransform(
    private val borderWidth: Float,
    private val borderColor: Int
) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // For a 300x200 image, size is 200, x is 50 and y is 0.
        val size = minOf(toTransform.width, toTransform.height)
        val x = (toTransform.width - size) / 2
        val y = (toTransform.height - size) / 2
        // The output is size by size and does not follow outWidth or outHeight.
        val result = pool.get(size, size, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)
        val canvas = Canvas(result)
        val radius = size / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                // Shifting the shader by x and y puts the central square at the canvas origin.
                setLocalMatrix(android.graphics.Matrix().apply { setTranslate(-x.toFloat(), -y.toFloat()) })
            }
        }
        canvas.drawCircle(radius, radius, radius, paint)
        if (borderWidth > 0f) {
            val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = borderWidth
                color = borderColor
            }
            // A stroke is centred on its path, so the radius shrinks by half the width; size 200
            // and width 4 give radius 98, and the ring covers 96 to 100.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border)
        }
        return result
    }

    override fun equals(other: Any?): Boolean =
        other is GlideCircleBorderTransform && other.borderWidth == borderWidth && other.borderColor == borderColor

    override fun hashCode(): Int = ID.hashCode() * 31 + borderWidth.hashCode() * 17 + borderColor

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray(CHARSET))
        // Eight bytes hold the four-byte float width and the four-byte int colour.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(borderWidth).putInt(borderColor).array())
    }

    companion object {
        private const val ID = "app.media.glide.GlideCircleBorderTransform"
    }
}
