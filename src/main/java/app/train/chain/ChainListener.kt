/*
 * Contract for a listener that links to another listener at an optional anchor view and takes an
 * integer state.
 */
package app.train.chain

import android.view.View

interface ChainListener {
    fun attachTo(chainListener: ChainListener,chainListenerAnchor:View?)
    fun setState(state: Int)
}
