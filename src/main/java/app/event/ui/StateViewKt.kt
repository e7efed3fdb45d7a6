/*
 * Sets the listener's state, then calls attachTo with the view only if non-null.
 */
package app.event.ui

import android.view.View
import app.train.chain.ChainListener

fun ChainListener.applyState(state: Int, view: View?) {
    setState(state)
    view?.let { attachTo(this, it) }
}
