/*
 * Banner image loader that loads each path with Glide into an ImageView clipped to rounded
 * corners. createImageView installs an outline provider that rounds the view's current bounds by
 * radius pixels, 10 dp by default, and turns on clipping. displayImage then loads into that view
 * and does nothing if the context or view is null.
 */
package app.media.player

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import app.android.ui.DensityUtils
import app.media.glide.GlideProvider
import com.youth.banner.loader.ImageLoader

class RoundedImageLoader(
    private val radius: Int = DensityUtils.dp2px(10f)
) : ImageLoader() {
    override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
        context?.let { ct ->
            imageView?.let { iv ->
                GlideProvider.with(ct).load(path).into(iv)
            }
        }
    }

    override fun createImageView(context: Context): ImageView {
        val imageView = ImageView(context)
        imageView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                view?.apply {
                    outline?.setRoundRect(0, 0, width, height, radius.toFloat())
                    clipToOutline = true
                }
            }
        }
        return imageView
    }
}
