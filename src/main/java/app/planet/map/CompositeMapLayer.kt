/*
 * Builds the map's base image by decoding R.raw.map, copying it and running each LayerItem's
 * drawer on the copy at its region, then hands the result to TiledBitmapLayer. draw paints that
 * base, then each entry of layers whose region meets srcRegion, mapped into screen coordinates.
 * layers starts empty and is set by callers. rebuildBaseLayer repaints a fresh copy with new items
 * and leaves layers unchanged.
 */
package app.planet.map

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect

import app.context.AppUtils2 as Utils
import app.media.player.copyBitmap

import tech.velvivan.focusnow.R

import kotlin.math.ceil

class CompositeMapLayer(imageList: List<LayerItem>) : MapLayer {
    override val width: Int
        get() = baseLayer.width
    override val height: Int
        get() = baseLayer.height

    class LayerItem(val region: Rect, val drawer: (canvas: Canvas, bounds: Rect) -> Unit)

    /**
     * Reused for every item in each draw call, so a drawer must not keep the Rect it is given.
     */
    private val tempRect by lazy { Rect() }

    private val baseLayer: TiledBitmapLayer

    var layers: List<LayerItem>

    init {
        val bitmap = Utils.app.resources.openRawResource(R.raw.map).use {
            BitmapFactory.decodeStream(it)
        }
        val mapBitmap = bitmap.copyBitmap()
        val tmpCanvas = Canvas(mapBitmap)
        imageList.forEach {
            it.drawer(tmpCanvas, it.region)
        }
        baseLayer = TiledBitmapLayer(mapBitmap)
        layers = emptyList()
    }

    override fun draw(canvas: Canvas, srcRegion: Rect, dstRegion: Rect) {
        // Example: a srcRegion 750 wide shown in 375 pixels gives 2.0, so an item at map x 1000
        // with srcRegion.left 500 lands 250 pixels right of dstRegion.left.
        val scaleRatio = srcRegion.width() * 1.0f / dstRegion.width()
        baseLayer.draw(canvas, srcRegion, dstRegion)
        layers.forEach {
            if (Rect.intersects(it.region, srcRegion)) {
                val dstX = (dstRegion.left + ((it.region.left - srcRegion.left) / scaleRatio)).toInt()
                val dstY = (dstRegion.top + ((it.region.top - srcRegion.top) / scaleRatio)).toInt()
                tempRect.set(
                    dstX,
                    dstY,
                    ceil(dstX + it.region.width() / scaleRatio.toDouble()).toInt(),
                    ceil(dstY + it.region.height() / scaleRatio.toDouble()).toInt(),
                )

                it.drawer(canvas, tempRect)
            }
        }
    }
    //用新的元素重绘底图，layers 保持不变
    fun rebuildBaseLayer(imageList: List<LayerItem>) {
        val bitmap = Utils.app.resources.openRawResource(R.raw.map).use {
            BitmapFactory.decodeStream(it)
        }
        val mapBitmap = bitmap.copyBitmap()
        val tmpCanvas = Canvas(mapBitmap)
        imageList.forEach {
            it.drawer(tmpCanvas, it.region)
        }
        // Width and height stay those of the first bitmap; decoding the same resource keeps them
        // matching.
        baseLayer.updateBitmap(mapBitmap)
    }
}
