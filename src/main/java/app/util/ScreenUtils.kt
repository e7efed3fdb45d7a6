/*
 * Reads the screen size in pixels and converts dp and sp sizes to pixels through the display
 * metrics of the given context's resources. The dp helpers round to whole pixels, while spToPx and
 * sp2px return the unrounded float.
 */
package app.util

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

object ScreenUtils {

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun dpToPx(context: Context, dp: Float): Int = dp2px(context, dp)

    /**
     * The value is dp times the display density, rounded to the nearest pixel: at density 2.0,
     * 10.3 dp gives 20.6 and then 21.
     */
    fun dp2px(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
            .roundToInt()

    fun spToPx(context: Context, sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

    fun sp2px(context: Context, sp: Float): Float = spToPx(context, sp)

    fun sp(context: Context, sp: Float): Int = spToPx(context, sp).roundToInt()
}
