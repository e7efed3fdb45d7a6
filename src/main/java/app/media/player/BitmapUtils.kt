/*
 * Decodes image files into down-sampled bitmaps, and moves a bitmap's pixels into a new bitmap
 * through a memory-mapped temp file. decodeSampled reads the bounds into the shared decodeOptions,
 * has calculateInSampleSize pick a power-of-two step, then decodes again with that step.
 */
package app.media.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.context.AppUtils2
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.channels.FileChannel

val decodeOptions: BitmapFactory.Options by lazy { BitmapFactory.Options() }

/**
 * Doubles the step while half the width divided by it still exceeds the target. For outWidth 1000
 * and target 200 it returns 4, which gives a 250-pixel width. Height is not considered.
 */
fun calculateInSampleSize(options: BitmapFactory.Options, targetWidth: Int): Int {
    var sampleSize = 1
    val realWidth = options.outWidth
    if (realWidth > targetWidth) {
        val halfWidth = realWidth / 2
        while (halfWidth / sampleSize > targetWidth) {
            sampleSize *= 2
        }
    }
    return sampleSize
}
fun Bitmap.copyBitmap(): Bitmap {
    val file = File((AppUtils2.getApplication().applicationContext.externalCacheDir?.absolutePath ?: "")
            + File.separator + "temp.temp")
    val randomAccessFile = RandomAccessFile(file, "rw")
    try {
        val width = this.width
        val height = this.height
        val config = this.config
        val channel = randomAccessFile.channel
        // The mapping spans rowBytes times height bytes, the whole pixel payload. The receiver is
        // recycled once copied, so callers must not use it afterwards.
        val map = channel.map(FileChannel.MapMode.READ_WRITE, 0, (rowBytes * height).toLong())
        this.copyPixelsToBuffer(map)
        this.recycle()

        val bitmap = Bitmap.createBitmap(width, height, config)
        // Copying in advanced the buffer position, and rewinding lets the new bitmap read from the
        // start.
        map.position(0)
        bitmap.copyPixelsFromBuffer(map)
        channel.close()
        return bitmap
    } finally {
        randomAccessFile.close()
        file.delete()
    }
}
fun decodeSampled(file: File, maxDimension: Int): Bitmap {
    decodeOptions.inJustDecodeBounds = true
    val firstInputStream = FileInputStream(file)
    BitmapFactory.decodeStream(firstInputStream, null, decodeOptions)
    firstInputStream.close()
    decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions, maxDimension)
    // A second stream is opened because the bounds pass consumed the first; !! throws if decoding
    // returns null.
    val secondInputStream = FileInputStream(file)
    decodeOptions.inJustDecodeBounds = false
    val bitmap = secondInputStream.use { BitmapFactory.decodeStream(it, null, decodeOptions)!! }
    return bitmap
}
