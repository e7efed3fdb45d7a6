/*
 * Holds the id, name and description used to create a notification channel; DEFAULT takes the
 * constructor defaults.
 */
package app.notification

import android.annotation.TargetApi
import android.os.Build

@TargetApi(Build.VERSION_CODES.O)
class NotificationChannelInfo(
    var channelId: String = "common alert",
    var channelName: String = "focus",
    var channelDescription: String = "Focus Application Information"
) {
    companion object {
        val DEFAULT = NotificationChannelInfo()
    }
}
