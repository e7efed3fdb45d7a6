/*
 * Serializable record whose activity class, title and text sendDefaultNotification copies into the
 * default notification.
 */
package app.notification

import android.app.Activity
import java.io.Serializable

data class NotificationData(val pendingActivity: Class<out Activity>,
                            val title: String,
                            val content: String,
                            val lastTime: Long,
                            val autoDecrement: Boolean) : Serializable
