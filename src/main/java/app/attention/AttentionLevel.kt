/*
 * Splits the 0–100 attention score into three bands, each with its bounds, a color int, a
 * LevelColor and a title string resource; adjacent bands share the edge values 35 and 65.
 */
package app.attention

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import tech.velvivan.focusnow.R

enum class AttentionLevel(val min: Double, val max: Double, @ColorInt val color: Int, val level: LevelColor, @StringRes val titleRes: Int) {
  LOW(0.0, 35.0, Color.parseColor("#172B88"), LevelColor.LOW, R.string.trackStatus1),
  MEDIUM(35.0, 65.0, Color.parseColor("#F9AD6C"), LevelColor.MID, R.string.trackStatus2),
  HIGH(65.0, 100.0, Color.parseColor("#F75E36"), LevelColor.HIGH, R.string.trackStatus4);
}
