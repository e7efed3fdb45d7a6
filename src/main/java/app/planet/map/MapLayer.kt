/*
 * Layer contract: map size in pixels, and drawing srcRegion into dstRegion.
 */
package app.planet.map

import android.graphics.Canvas
import android.graphics.Rect

interface MapLayer {
    val width: Int
    val height: Int

    /**
     * 图层绘制
     */
    fun draw(canvas: Canvas, srcRegion: Rect, dstRegion: Rect)
}
