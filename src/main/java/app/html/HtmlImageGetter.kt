/*
 * Supplies images for Html.fromHtml. Each image tag gets a placeholder drawable at once, and that
 * drawable is also Glide's load target, so whatever drawable Glide hands it (placeholder, error,
 * cleared or loaded) becomes the one it draws. The size is fitted to the screen width, then the
 * TextView's text is re-set to lay out again.
 */
package app.html

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target

import app.util.ScreenUtils

class HtmlImageGetter(private val textView: TextView): Html.ImageGetter {
  private val context: Context = textView.context.applicationContext
  /**
   * Starts as a 1×1 bitmap so Html has something to return right away; draw ignores that bitmap
   * and paints only currentDrawable.
   */
  inner class LazyImageDrawable: BitmapDrawable(context.resources, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)),Target<Drawable>{
    var currentDrawable: Drawable? = null
    private fun setDrawable(drawable: Drawable?){
      currentDrawable = drawable
      if (drawable != null) {
        // Size is the intrinsic size times screen density; a 400×200 image at density 2 becomes
        // 800×400, and on a 720-pixel-wide screen it is scaled to 720×360.
        val intrinsicWidth = Math.round(drawable.intrinsicWidth * context.resources.displayMetrics.density)
        val intrinsicHeight = Math.round(drawable.intrinsicHeight * context.resources.displayMetrics.density)
        val screenWidth = ScreenUtils.getScreenWidth(context)
        // Scale images wider than the screen down to the screen width
        if (intrinsicWidth > screenWidth) {
          val height = screenWidth * intrinsicHeight / intrinsicWidth
          drawable.setBounds(0, 0, screenWidth, height)
          // The wrapper needs the same bounds as the inner drawable, since the text layout
          // reserves space from the wrapper's bounds.
          setBounds(0, 0, screenWidth, height)
        }else{
          drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
          setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
        // Re-set the text so the view lays out with the new image size
        textView.text = textView.text
      }
    }

    override fun draw(canvas: Canvas) {
      currentDrawable?.draw(canvas)
    }

    override fun onStart() {
    }

    override fun removeCallback(cb: SizeReadyCallback) {
    }

    override fun getRequest(): Request? {
      return null
    }

    override fun onResourceReady(drawable: Drawable, transition: com.bumptech.glide.request.transition.Transition<in Drawable>?) {
      setDrawable(drawable)
    }

    override fun setRequest(request: Request?) {
    }

    override fun onDestroy() {
    }

    override fun onLoadStarted(placeholder: Drawable?) {
      placeholder?.let { setDrawable(it) }
    }

    override fun onStop() {
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
      errorDrawable?.let { setDrawable(it) }
    }

    override fun onLoadCleared(fallback: Drawable?) {
      fallback?.let { setDrawable(it) }
    }

    override fun getSize(cb: SizeReadyCallback) {
      // Request the image at its original size
      cb.onSizeReady(Int.MIN_VALUE, Int.MIN_VALUE)
    }
  }

  override fun getDrawable(url: String): Drawable {
    LazyImageDrawable().let {
      // The load uses the application context, so it follows the application's lifecycle rather
      // than an activity's.
      Glide.with(context).asDrawable().load(url).into(it)
      return it
    }
  }
}
