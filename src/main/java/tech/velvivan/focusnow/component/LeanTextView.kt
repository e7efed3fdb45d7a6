package tech.velvivan.focusnow.component

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A TextView drawn turned by mDegrees around its centre, e.g. -45 for a corner label. */
class LeanTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var mDegrees = 0

    fun setmDegrees(degrees: Int) {
        mDegrees = degrees
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.rotate(mDegrees.toFloat(), width / 2f, height / 2f)
        super.onDraw(canvas)
        canvas.restore()
    }
}
