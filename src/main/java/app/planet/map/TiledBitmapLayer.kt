/*
 * Cuts a bitmap into 375x330 tiles, smaller at the right and bottom edges, and keeps them in rows.
 * draw paints only the tiles whose rectangles meet srcRegion, each scaled into its place on the
 * destination. updateBitmap rebuilds the tiles from a new bitmap. Width and height stay those of
 * the constructor's bitmap.
 */
package app.planet.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect

import com.orhanobut.logger.Logger

import kotlin.math.ceil

/**
 * 瓦片地图绘制
 */
class TiledBitmapLayer(bitmap: Bitmap) : MapLayer {
    override val width: Int = bitmap.width
    override val height: Int = bitmap.height

    class Tile(val bitmap: Bitmap, val rect: Rect)

    private val tempRect by lazy { Rect() }

    /**
     * Declared after width and height, which splitIntoTiles reads; property initializers run in
     * order, so moving this above them would build the grid from zero sizes.
     */
    private var tiles: Array<Array<Tile>> = run {
        val startTime = System.currentTimeMillis()
        val result = splitIntoTiles(bitmap, 375, 330)
        Logger.d("init time cost " + (System.currentTimeMillis() - startTime))
        result
    }

    private fun splitIntoTiles(source: Bitmap, tileWidth: Int, tileHeight: Int): Array<Array<Tile>> {
        // Example: a 1000x700 bitmap gives 3 columns and 3 rows, with the last column 250 wide and
        // the last row 40 high.
        val tileCols = ceil(width*1.0/tileWidth).toInt()
        val tileRows = ceil(height*1.0/tileHeight).toInt()

        return Array(tileRows) { row ->
            val y1 = row * tileHeight
            val h = if (row != tileRows - 1) tileHeight else height - y1
            Array(tileCols) { col ->
                Rect().run {
                    left = col * tileWidth
                    top = y1
                    val x1 = left
                    val w = if (col != tileCols - 1) tileWidth else width - x1
                    right = left + w
                    bottom = top + h
                    val bitmap = Bitmap.createBitmap(source, x1, y1, w, h)
                    Tile(bitmap, this)
                }
            }
        }
    }

    override fun draw(canvas: Canvas, srcRegion: Rect, dstRegion: Rect) {
        val scaleRatio = srcRegion.width() * 1.0f / dstRegion.width()

        tiles.forEach {
            it.forEach { tile ->
                if (Rect.intersects(tile.rect, srcRegion)) {
                    val dstX = (dstRegion.left + ((tile.rect.left - srcRegion.left) / scaleRatio)).toInt()
                    val dstY = (dstRegion.top + ((tile.rect.top - srcRegion.top) / scaleRatio)).toInt()
                    tempRect.set(
                        dstX,
                        dstY,
                        ceil(dstX + tile.rect.width() / scaleRatio.toDouble()).toInt(),
                        ceil(dstY + tile.rect.height() / scaleRatio.toDouble()).toInt(),
                    )

                    // A null source rectangle draws the whole tile stretched to tempRect. The
                    // right and bottom edges are rounded up, so neighbouring tiles leave no gap.
                    canvas.drawBitmap(tile.bitmap, null, tempRect, null)
                }
            }
        }
    }

    fun updateBitmap(bitmap: Bitmap) {
        // The grid uses the original width and height, so the new bitmap must be at least that
        // large.
        tiles = splitIntoTiles(bitmap, 375, 330)
    }
}
