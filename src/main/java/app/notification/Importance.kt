/*
 * Maps three notification levels to platform values: priority feeds NotificationCompat.Builder on
 * devices before Android O, and importance feeds the NotificationChannel created on O and later.
 */
package app.notification

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationManager
import android.os.Build

/**
 * In the shown code, importance is read only on the API 26+ channel path.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
enum class Importance(val priority: Int,
@get:TargetApi(Build.VERSION_CODES.O) val importance: Int) {
  /**
   * 通知被显示在通知列表的底部，不显示在状态栏。
   * 对于前台Service，当通知的重要程度为 [NotificationManager.IMPORTANCE_MIN] 或以上的任何通知都应该关联到绘制
   * 在系统状态栏中的icon。
   */
  LOW(priority = Notification.PRIORITY_MIN, importance = NotificationManager.IMPORTANCE_MIN),
   /**
   * 通知显示在所有通知的顶部，在状态栏中出现默认的icon
   */
  HIGH(priority = Notification.PRIORITY_HIGH, importance = NotificationManager.IMPORTANCE_HIGH),
  /**
   *用于需要立即处理的通知
   */
  URGENT(priority = Notification.PRIORITY_MAX, importance = NotificationManager.IMPORTANCE_MAX)
}
