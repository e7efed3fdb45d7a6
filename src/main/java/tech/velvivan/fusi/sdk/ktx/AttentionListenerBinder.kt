/*
 * Invoking this binder with a callback registers it as the headband's attention listener; each
 * attention value is passed to the callback unchanged.
 */
package tech.velvivan.fusi.sdk.ktx

class AttentionListenerBinder internal constructor(private val headband: Headband) :
  ((Double) -> Unit) -> Unit {
  override fun invoke(func: (Double) -> Unit) = registerAttentionListener(func)

  private fun registerAttentionListener(func: (Double) -> Unit) =
    headband.fusiHeadband.setOnAttentionListener { emitAttention(func, it) }

  internal companion object {
    fun emitAttention(func: (Double) -> Unit, e: Double) = func(e)
  }
}
