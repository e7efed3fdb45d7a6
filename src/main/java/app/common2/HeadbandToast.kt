/*
 * Shows a toast about the headband's state when a view is tapped. One of four messages is chosen
 * in priority order: not connected, connected without contact, streaming, or normal.
 */
package app.common2

import android.view.View
import app.android.ui.AndroidUtils
import app.headband.HeadbandManager
import app.headband.isAboveNoContact
import app.headband.isStatusContacted
import tech.velvivan.focusnow.R

fun setHeadbandInfoClick(view: View) {
    view.setOnClickListener { showHeadbandInfoToast(view) }
}

fun showHeadbandInfoToast(view: View) {
    val status = HeadbandManager.instance.connectedStatus
    // The branches are checked in order, so a device that is streaming but has no contact still
    // gets the no-contact message.
    val text = if (!status.isAboveNoContact) {
        view.context.getString(R.string.headband_no_connection_hint)
    } else if (!status.isStatusContacted) {
        view.context.getString(R.string.headband_no_contact_hint)
    } else if (HeadbandManager.instance.isStreaming) {
        view.context.getString(R.string.headband_low_power_hint2)
    } else {
        view.context.getString(R.string.headband_normal_hint)
    }
    AndroidUtils.showToast(view.context, text)
}

/** Whether the headband found answers on this phone's Wi-Fi. */
fun isHeadbandReady(): Boolean {
    // Each call creates a fresh headband object and counts only a result of exactly 0 as ready.
    return HeadbandManager.instance.createHeadband().checkWifiConnectivity() == 0
}
