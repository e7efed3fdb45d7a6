/*
 * Invoking this binder registers the callback as the headband's EEG listener; every EEG value is
 * forwarded unchanged through emitEeg.
 */
package tech.velvivan.fusi.sdk.ktx

import tech.velvivan.fusi.sdk.EEG

class EegListenerBinder internal constructor(private val headband: Headband) :
  ((EEG) -> Unit) -> Unit {
  override fun invoke(func: (EEG) -> Unit) = registerEegListener(func)

  private fun registerEegListener(func: (EEG) -> Unit) =
    headband.fusiHeadband.setOnEEGListener { emitEeg(func, it) }

  internal companion object {
    fun emitEeg(func: (EEG) -> Unit, e: EEG) = func(e)
  }
}
