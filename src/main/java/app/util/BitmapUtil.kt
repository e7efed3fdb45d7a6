/*
 * Converts bitmaps to PNG bytes and resizes them, either to an exact width and height or down to a
 * target size in kilobytes. compressToTargetSize measures with bitmapToBytes and shrinks with
 * scaleBitmap in a loop until the PNG fits. The methods taking a Bitmap return null for null or
 * recycled input.
 */
package app.util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import java.io.ByteArrayOutputStream

object BitmapUtil {

    /**
     * 将Bitmap转换成字节数组
     */
    fun bitmapToBytes(bmp: Bitmap?, needRecycle: Boolean): ByteArray? {
        if (bmp == null) {
            return null
        }
        if (bmp.isRecycled) {
            return null
        }
        val output = ByteArrayOutputStream()
        // PNG is lossless, so the quality of 100 has no effect and the byte count depends on the
        // pixels alone.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        // Recycling happens after compression, so with needRecycle true the caller must not use
        // bmp afterwards.
        if (needRecycle) {
            bmp.recycle()
        }
        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            Log.e("BitmapUtil", e.toString())
        }
        return result
    }

    /**
     * 按照长宽压缩bitmap
     */
    fun decodeScaledBitmap(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap {
        Log.i("jdoe", "reqWidth:$reqWidth-----reqHeight:$reqHeight")
        val options = BitmapFactory.Options()
        // The first decode fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(res, resId, options)
        val width = options.outWidth
        val height = options.outHeight
        val matrix = Matrix()
        options.inSampleSize = 1
        options.inJustDecodeBounds = false
        // inScaled false keeps the decoded pixels from being density-scaled.
        options.inScaled = false
        val bitmap = BitmapFactory.decodeResource(res, resId, options)
        // For example, 200x100 requested as 100x100 gives factors of 0.5 horizontally and 1.0
        // vertically.
        matrix.postScale(1.0f * reqWidth / width, 1.0f * reqHeight / height)
        Log.i("jdoe", "width:$width-----height:$height")
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
    }

    /**
     * 按照目标大小kb压缩bitmap
     */
    fun compressToTargetSize(bitmap: Bitmap?, target: Double): Bitmap? {
        if (bitmap == null) {
            return null
        }
        if (bitmap.isRecycled) {
            return null
        }
        var bitmap = bitmap
        var size_bitmap = bitmapToBytes(bitmap, false)!!.size.toDouble() / 1024
        // The size is rounded to the nearest kilobyte first, so 100.4 KB meets a target of 100 and
        // the loop stops.
        while ((0.5 + size_bitmap).toInt() > target) {
            // Dividing both sides by sqrt(scale) divides the pixel count by scale: 400 KB against
            // 100 gives scale 4, turning 1000x800 into 500x400.
            val scale = size_bitmap / target
            val realWidth = bitmap!!.width / Math.sqrt(scale)
            val realHeight = bitmap.height / Math.sqrt(scale)
            bitmap = scaleBitmap(bitmap, realWidth, realHeight)
            size_bitmap = bitmapToBytes(bitmap, false)!!.size.toDouble() / 1024
        }
        Log.i("jdoe", "$size_bitmap-------------------")
        return bitmap
    }

    /**
     * 缩放bitmap
     */
    fun scaleBitmap(bitmap: Bitmap?, newWidth: Double, newHeight: Double): Bitmap? {
        if (bitmap == null) {
            return null
        }
        if (bitmap.isRecycled) {
            return null
        }
        if (newWidth <= 0 || newHeight <= 0) {
            return null
        }
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        val matrix = Matrix()
        // The factors are relative to the current size, so createBitmap over the whole source
        // yields about newWidth by newHeight.
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        matrix.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(
            bitmap, 0, 0,
            width.toInt(), height.toInt(), matrix, true
        )
    }
}
