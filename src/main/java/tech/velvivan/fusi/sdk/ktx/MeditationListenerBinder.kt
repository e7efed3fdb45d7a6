/*
 * Invoking this binder registers the callback as the headband's meditation listener; each
 * meditation value is passed to the callback unchanged through emitMeditation.
 */
package tech.velvivan.fusi.sdk.ktx

class MeditationListenerBinder internal constructor(private val headband: Headband) :
  ((Double) -> Unit) -> Unit {
  override fun invoke(func: (Double) -> Unit) = registerMeditationListener(func)

  private fun registerMeditationListener(func: (Double) -> Unit) =
    headband.fusiHeadband.setOnMeditationListener { emitMeditation(func, it) }

  internal companion object {
    fun emitMeditation(func: (Double) -> Unit, e: Double) = func(e)
  }
}
