// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview) because it is not served here.
// Where an item is scaled around.
package com.yarolegovich.discretescrollview.transform

import android.view.View

class Pivot private constructor(private val axis: Int, private val pivotPoint: Int) {

    enum class X(val pivot: Pivot) {
        LEFT(Pivot(AXIS_X, 0)), CENTER(Pivot(AXIS_X, PIVOT_CENTER)), RIGHT(Pivot(AXIS_X, PIVOT_MAX));
    }

    enum class Y(val pivot: Pivot) {
        TOP(Pivot(AXIS_Y, 0)), CENTER(Pivot(AXIS_Y, PIVOT_CENTER)), BOTTOM(Pivot(AXIS_Y, PIVOT_MAX));
    }

    fun setOn(view: View) {
        val size = if (axis == AXIS_X) view.width else view.height
        val point = when (pivotPoint) {
            PIVOT_CENTER -> size / 2f
            PIVOT_MAX -> size.toFloat()
            else -> pivotPoint.toFloat()
        }
        if (axis == AXIS_X) view.pivotX = point else view.pivotY = point
    }

    private companion object {
        const val AXIS_X = 0
        const val AXIS_Y = 1
        const val PIVOT_CENTER = -1
        const val PIVOT_MAX = -2
    }
}
