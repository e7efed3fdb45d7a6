/*
 * Converts dp to pixels and reads screen and status-bar sizes. Each size comes from display
 * metrics: either the system Resources or those of a given Context. The many names are aliases
 * that end in a few core functions. The Float forms return the exact product, and the Int forms
 * round it with roundToInt.
 */
package app.android.ui

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * dp and screen sizes. The forms without a Context use the system display metrics.
 */
object DensityUtils {

    /**
     * Read again on every access. System resources follow the device display, not any
     * configuration a particular Context carries.
     */
    private val system: Resources get() = Resources.getSystem()

    /**
     * For the DIP unit, applyDimension multiplies dp by the display density. For example, 16dp at
     * density 2.75 gives 44.0px.
     */
    fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, system.displayMetrics)

    fun dpToPx(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    fun dpToPxF(context: Context, dp: Float): Float = dpToPx(context, dp)

    fun dpToPxFloat(context: Context, dp: Float): Float = dpToPx(context, dp)

    fun dpToFloat(dp: Float): Float = dpToPx(dp)

    /**
     * roundToInt rounds to the nearest Int and sends ties upward. For example, 1.5dp at density
     * 1.75 is 2.625px, which becomes 3.
     */
    fun dpToPxInt(context: Context, dp: Float): Int = dpToPx(context, dp).roundToInt()

    fun dp(dp: Float): Int = dpToPx(dp).roundToInt()

    fun dp(context: Context, dp: Float): Int = dpToPxInt(context, dp)

    fun dp2px(dp: Float): Int = dp(dp)

    fun dp2px(context: Context, dp: Float): Int = dpToPxInt(context, dp)

    fun toPixel(dp: Float): Float = dpToPx(dp)

    fun toPixel(context: Context, dp: Float): Float = dpToPx(context, dp)

    fun toPixelInt(dp: Float): Int = dp(dp)

    /**
     * Multiplies by density directly, which for dp gives the same value as dpToPx(dp).
     */
    fun systemDpToPx(dp: Float): Float = dp * system.displayMetrics.density

    fun getScreenWidth(): Int = system.displayMetrics.widthPixels

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(): Int = system.displayMetrics.heightPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun statusBarHeight(): Int = statusBarHeight(system)

    fun getStatusBarHeight(context: Context): Int = statusBarHeight(context.resources)

    /**
     * 0 when the platform defines no status_bar_height.
     */
    private fun statusBarHeight(resources: Resources): Int {
        // getIdentifier returns 0 when no such resource exists, and real resource ids are
        // positive. That is why the test is id > 0.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}

/**
 * Uses system display metrics and rounds to Int, so 8f.dp is the rounded pixel size of 8dp.
 */
val Float.dp: Int get() = DensityUtils.dp(this)

fun dp(value: Float): Int = DensityUtils.dp(value)

/**
 * Rounds like dpToPxInt, but uses this Context's display metrics rather than the system ones.
 */
fun Context.dpInt(value: Float): Int = DensityUtils.dpToPxInt(this, value)

fun dp2px(value: Float): Int = DensityUtils.dp2px(value)

fun dpToPx(context: Context, value: Float): Int = DensityUtils.dpToPxInt(context, value)

fun dpToPxF(context: Context, value: Float): Float = DensityUtils.dpToPx(context, value)

fun dpToPxFloat(context: Context, value: Float): Float = DensityUtils.dpToPx(context, value)

fun screenWidth(): Int = DensityUtils.getScreenWidth()

fun screenWidth(context: Context): Int = DensityUtils.getScreenWidth(context)

fun screenHeight(): Int = DensityUtils.getScreenHeight()

/**
 * Not named dp, so that inside a Context the plain dp(value) still gives an Int; callers import it
 * as dp.
 */
fun Context.dpFloat(value: Float): Float = DensityUtils.dpToPx(this, value)

fun Context.dp2px(value: Float): Int = DensityUtils.dp2px(this, value)
