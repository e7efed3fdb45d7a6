/*
 * Supplies a ViewGroup binder that does nothing when invoked.
 */
package app.reward.dialog

import android.view.ViewGroup

object NoOpViewBinder : (ViewGroup) -> Unit {

    override fun invoke(viewGroup: ViewGroup) {}
}
