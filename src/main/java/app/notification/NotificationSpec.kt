/*
 * Carries every setting NotificationHelper needs for one notification. Callers set values through
 * Builder's chained with-methods, and build() copies them into a new spec in its init block.
 * Defaults match between the two classes except for channelInfo: the Builder starts with null and
 * the spec with NotificationChannelInfo.DEFAULT. The spec keeps DEFAULT unless it runs on O or
 * later and the builder's channelInfo is non-null.
 */
package app.notification

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.annotation.DrawableRes

class NotificationSpec private constructor(builder: NotificationSpec.Builder) {

  var notificationId = 0
  @DrawableRes
  var smallIconRes: Int = 0
  var title: String? = null
  var content: String? = null
  var autoCancel: Boolean = true
  var pendingActivity: Class<out Activity>? = null
  /**
   * Null is allowed; NotificationHelper then falls back to HIGH for both priority and channel
   * importance.
   */
  var importance: Importance? = Importance.HIGH
  var ongoing: Boolean = false
  var enableSound: Boolean = false
  var showBadge: Boolean = false
  /**
   * The system's default notification sound, applied only when enableSound is true.
   */
  var soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
  @DrawableRes
  var largeIconRes: Int = 0
  /**
   * When set, NotificationHelper passes the activity intent through it before wrapping the result
   * in a PendingIntent.
   */
  var intentModifier: ((Intent) -> Intent)? = null

  var channelInfo: NotificationChannelInfo? = NotificationChannelInfo.DEFAULT

  init {
    notificationId = builder.notificationId
    smallIconRes = builder.smallIconRes
    title = builder.title
    content = builder.content
    autoCancel = builder.autoCancel
    pendingActivity = builder.pendingActivity
    importance = builder.importance
    soundUri = builder.soundUri
    largeIconRes = builder.largeIconRes
    ongoing = builder.ongoing
    enableSound = builder.enableSound
    showBadge = builder.showBadge
    if (builder.intentModifier != null) {
      intentModifier = builder.intentModifier
    }

    // Below O the builder's channelInfo is not copied, so DEFAULT stays; a null builder value also
    // leaves DEFAULT in place.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (null != builder.channelInfo) {
        channelInfo = resolveChannelInfo(builder)
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.O)
  private fun resolveChannelInfo(builder: Builder): NotificationChannelInfo? {
    return builder.channelInfo
  }

  class Builder {
    @DrawableRes
    var smallIconRes: Int = 0
    @DrawableRes
    var largeIconRes: Int = 0
    var title: String? = null
    var content: String? = null
    var autoCancel: Boolean = true
    /**
     * Defaults to 0; specs with the same id replace each other when posted.
     */
    var notificationId = 0
    var pendingActivity: Class<out Activity>? = null
    var importance: Importance? = Importance.HIGH
    var soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    var channelInfo: NotificationChannelInfo? = null
    var ongoing: Boolean = false
    var enableSound: Boolean = false
    var showBadge: Boolean = false
    var intentModifier: ((Intent) -> Intent)? = null

    fun withNotificationId(notificationId: Int): Builder {
      this.notificationId = notificationId
      return this
    }

    fun withSmallIconRes(icon: Int): Builder {
      this.smallIconRes = icon
      return this
    }

    fun withLargeIconRes(icon: Int): Builder {
      this.largeIconRes = icon
      return this
    }

    fun withTitle(title: String?): Builder {
      this.title = title
      return this
    }

    fun withContent(content: String?): Builder {
      this.content = content
      return this
    }

    fun withAutoCancel(autoCancel: Boolean): Builder {
      this.autoCancel = autoCancel
      return this
    }

    fun withIntentModifier(intentModifier: ((Intent)->Intent)?): Builder {
      this.intentModifier = intentModifier
      return this
    }

    fun withPendingActivity(pendingActivity: Class<out Activity>?): Builder {
      this.pendingActivity = pendingActivity
      return this
    }

    fun withImportance(importance: Importance?): Builder {
      this.importance = importance
      return this
    }

    fun withSoundUri(soundUri: Uri): Builder {
      this.soundUri = soundUri
      return this
    }

    fun withOngoing(ongoing: Boolean): Builder {
      this.ongoing = ongoing
      return this
    }

    fun withEnableSound(enableSound: Boolean): Builder {
      this.enableSound = enableSound
      return this
    }

    /**
     * Returns Unit, so call it as a separate statement rather than inside a with-chain.
     */
    fun withShowBadge(showBadge: Boolean) {
      this.showBadge = showBadge
    }

    /**
     * The value set here reaches the spec only when running on O or later.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun withChannelInfo(channelInfo: NotificationChannelInfo?): Builder {
      this.channelInfo = channelInfo
      return this
    }

    /**
     * Each call creates a new spec from the builder's current values, so the builder can be
     * changed and reused afterwards.
     */
    fun build(): NotificationSpec {
      return NotificationSpec(this)
    }
  }
}
