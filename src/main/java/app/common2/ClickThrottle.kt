/*
 * Wraps the view's click handler so repeat clicks within duration ms, 1000 by default, are
 * ignored.
 */
package app.common2

import android.view.View

fun setThrottledClickListener(view: View, duration: Long = 1000L, listener: (View?) -> Unit) {
    view.setOnClickListener(ThrottledClickListener(duration, listener))
}
