package app.common2

import android.view.View

// Ignores clicks that come within `duration` ms of the last handled one
class ThrottledClickListener(
    private val duration: Long,
    private val listener: (View?) -> Unit
) : View.OnClickListener {
    /**
     * Starting at zero lets the first click through.
     */
    private var lastClickTime: Long = 0

    override fun onClick(v: View?) {
        val now = System.currentTimeMillis()
        // Strictly greater, so a click exactly duration ms later is dropped.
        if (now - lastClickTime > duration) {
            lastClickTime = now
            listener(v)
        }
    }
}
