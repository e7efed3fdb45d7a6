/*
 * Holds fixed name strings, a default delay and a default threshold.
 */
package app.attention

object AppConstants {
  const val namePrefix = "Focus_Now_"
  const val shortName = "F1NOW"
  const val failSafeName = "FailSafe"
  const val defaultDelay = 350
  val defaultThreshold = 325
}
