/*
 * Invoking this binder with a callback registers it as the headband's brain-wave listener, so each
 * BrainWave the device reports reaches the callback unchanged through emitBrainWave.
 */
package tech.velvivan.fusi.sdk.ktx

import tech.velvivan.fusi.sdk.BrainWave

class BrainWaveListenerBinder internal constructor(private val headband: Headband) :
  ((BrainWave) -> Unit) -> Unit {
  override fun invoke(func: (BrainWave) -> Unit) = registerBrainWaveListener(func)

  private fun registerBrainWaveListener(func: (BrainWave) -> Unit) =
    headband.fusiHeadband.setOnBrainWaveListener { emitBrainWave(func, it) }

  internal companion object {
    fun emitBrainWave(func: (BrainWave) -> Unit, e: BrainWave) = func(e)
  }
}
