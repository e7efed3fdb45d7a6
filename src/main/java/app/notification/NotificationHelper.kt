/*
 * Builds and posts notifications from a NotificationSpec through one process-wide helper. register
 * creates the instance under a lock. sendDefaultNotification fills a spec from NotificationData
 * and hands it to showNotification, which wraps the target activity in a PendingIntent and picks a
 * builder by SDK level. On Android O and later the channel is created from the spec first, and
 * sound, badge and importance are set on the channel. Before O, priority and sound go straight
 * onto the builder instead. Every default notification uses DEFAULT_ID, which is also the id
 * cancelNotification removes.
 */
package app.notification

import android.annotation.TargetApi
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.os.Build
import androidx.core.app.NotificationCompat
import app.context.AppUtils2
import timber.log.Timber
import tech.velvivan.focusnow.R

class NotificationHelper private constructor(application: Application) {
    private val application: Application = application
    private val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        /**
         * This id is shared by sendDefaultNotification and cancelNotification, so each new default
         * notification replaces the one already shown.
         */
        const val DEFAULT_ID = 1

        /**
         * Volatile so that the unlocked null check in register sees an instance published by
         * another thread.
         */
        @Volatile var instance: NotificationHelper? = null

        /**
         * Its description string is read through AppUtils2.getApplication() when the companion
         * object initializes, that is, on first use of the companion.
         */
        @JvmField
        val DEFAULT_CHANNEL: NotificationChannelInfo = NotificationChannelInfo(
                "FocusNow",
                "FocusNowDefaultChannel",
                AppUtils2.getApplication().getString(R.string.default_notification_channle)
        )

        /**
         * Double-checked locking: the outer null check skips the lock once an instance exists, and
         * the inner one stops two threads from both creating it. A null application throws only
         * while no instance exists; after that, any argument, including null, returns the existing
         * helper.
         */
        fun register(application: Application?): NotificationHelper? {
            if (instance == null) {
                synchronized(NotificationHelper::class.java) {
                    if (application == null) {
                        throw NullPointerException("You need call NotificationHelper.register() first.")
                    }
                    if (instance == null) {
                        instance = NotificationHelper(application)
                    }
                }
            }
            return instance
        }
    }

    /**
     * Requires a non-null channelInfo, and a null importance falls back to HIGH. With sound
     * disabled the channel is given a null sound and attributes, so it stays silent.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(notificationSpec: NotificationSpec) {
        val channelInfo = notificationSpec.channelInfo!!
        val channel = NotificationChannel(channelInfo.channelId, channelInfo.channelName,
                notificationSpec.importance?.importance ?: Importance.HIGH.importance)
        channel.importance = notificationSpec.importance?.importance ?: Importance.HIGH.importance
        channel.description = channelInfo.channelDescription
        channel.setShowBadge(notificationSpec.showBadge)
        if (notificationSpec.enableSound) {
            channel.setSound(notificationSpec.soundUri, AudioAttributes.Builder().build())
        } else {
            channel.setSound(null, null)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Renders the drawable at its intrinsic size, using ARGB_8888 when it may be translucent and
     * RGB_565 when opaque. The drawable must report a positive intrinsic width and height.
     */
    private fun drawableToBitmap2(drawable: Drawable): Bitmap {
        val width = drawable.intrinsicWidth // 取 drawable 的长宽
        val height = drawable.intrinsicHeight

        println("Drawable转Bitmap")
        val bitmap = Bitmap.createBitmap(
                width, height,
                if (drawable.opacity != PixelFormat.OPAQUE)
                    Bitmap.Config.ARGB_8888
                else
                    Bitmap.Config.RGB_565
        )
        val canvas = Canvas(bitmap) // 建立对应 bitmap 的画布
        // Bounds must be set before draw; otherwise the drawable paints into its default empty
        // rectangle.
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas) // 把 drawable 内容画到画布中
        return bitmap
    }

    /**
     * Builder for devices before O. Settings a channel would otherwise hold are applied per
     * notification here: priority comes from importance, falling back to HIGH, and sound is set or
     * cleared.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getNotificationBuilder14(notificationSpec: NotificationSpec): NotificationCompat.Builder {
        var builder = NotificationCompat.Builder(application)
                .setPriority(notificationSpec.importance?.priority ?: Importance.HIGH.priority)
        // A resource id of 0 means unset, so that icon is skipped.
        if (notificationSpec.smallIconRes != 0) {
            builder = builder.setSmallIcon(notificationSpec.smallIconRes)
        }
        if (notificationSpec.largeIconRes != 0) {
            // The !! throws if the resource resolves to no drawable.
            val drawable = application.getDrawable(notificationSpec.largeIconRes)!!
            val bitmap = drawableToBitmap2(drawable)
            builder = builder.setLargeIcon(bitmap)
        }
        if (notificationSpec.title != null) {
            builder = builder.setContentTitle(notificationSpec.title)
        }
        if (notificationSpec.content != null) {
            builder = builder.setContentText(notificationSpec.content)
        }
        if (notificationSpec.enableSound) {
            builder = builder.setSound(notificationSpec.soundUri)
        } else {
            builder = builder.setSound(null)
        }
        builder = builder.setOngoing(notificationSpec.ongoing).setAutoCancel(notificationSpec.autoCancel)

        return builder
    }

    /**
     * Creates or updates the channel first, then binds the builder to its id. Sound and importance
     * are set on the channel, so they are not set on the builder.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun getNotificationBuilder26(notificationSpec: NotificationSpec): NotificationCompat.Builder {
        createNotificationChannel(notificationSpec)
        var builder = NotificationCompat.Builder(application, notificationSpec.channelInfo!!.channelId)
        if (notificationSpec.smallIconRes != 0) {
            builder = builder.setSmallIcon(notificationSpec.smallIconRes)
        }
        if (notificationSpec.largeIconRes != 0) {
            val drawable = application.getDrawable(notificationSpec.largeIconRes)!!
            val bitmap = drawableToBitmap2(drawable)
            builder = builder.setLargeIcon(bitmap)
        }
        if (notificationSpec.title != null) {
            builder = builder.setContentTitle(notificationSpec.title)
        }
        if (notificationSpec.content != null) {
            builder = builder.setContentText(notificationSpec.content)
        }
        builder = builder.setOngoing(notificationSpec.ongoing).setAutoCancel(notificationSpec.autoCancel)
        return builder
    }

    private fun showNotification(notificationSpec: NotificationSpec) {
        // With a modifier, its returned intent is used; without one, a plain explicit intent for
        // pendingActivity is used.
        val intent = notificationSpec.intentModifier?.invoke(Intent(application, notificationSpec.pendingActivity))
                ?: Intent(application, notificationSpec.pendingActivity)
        // With request code 0 and FLAG_UPDATE_CURRENT, notifications targeting the same activity
        // share one PendingIntent, and each call replaces its extras with the latest ones.
        val activity = PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notification =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getNotificationBuilder26(notificationSpec).setContentIntent(activity)
                } else {
                    getNotificationBuilder14(notificationSpec).setContentIntent(activity)
                }.build()
        // The bit is ORed in after build(), so it adds to the flags the builder set instead of
        // replacing them.
        notification.flags = notification.flags or 536870912

        // Posting with an id that is already showing replaces that notification.
        notificationManager.notify(notificationSpec.notificationId, notification)
    }

    fun cancelNotification() {
        notificationManager.cancel(DEFAULT_ID)
    }

    fun sendDefaultNotification(data: NotificationData) {
        Timber.i("sendDefaultNotification")
        val spec = NotificationSpec.Builder()
                .withNotificationId(DEFAULT_ID)
                .withChannelInfo(DEFAULT_CHANNEL)
                .withEnableSound(false)
                .withTitle(data.title)
                .withContent(data.content)
                .withImportance(Importance.LOW)
                .withSmallIconRes(R.drawable.ic_launcher)
                .withLargeIconRes(R.drawable.ic_launcher)
                .withOngoing(true)
                .withPendingActivity(data.pendingActivity)
                .withAutoCancel(true).build()
        // When instance is null, this re-registers with the stored application; the notification
        // is then shown through instance, which may be a different object than this one.
        if (instance == null) {
            Timber.e("Notification helper instance null")
            register(application)
        }
        instance?.showNotification(spec)
    }
}
