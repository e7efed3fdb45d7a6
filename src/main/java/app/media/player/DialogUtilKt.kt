/*
 * Dismisses a dialog, logging rather than throwing any exception dismiss raises.
 */
package app.media.player

import android.app.Dialog
import timber.log.Timber

fun Dialog.dismissSafely() {
    try {
        dismiss()
    } catch (e: Exception) {
        Timber.e(e)
    }
}
