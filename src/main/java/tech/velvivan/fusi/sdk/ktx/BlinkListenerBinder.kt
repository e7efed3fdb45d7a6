/*
 * Invoking this binder registers a headband blink listener; each blink calls the callback with a
 * new Any, forwarding no listener arguments.
 */
package tech.velvivan.fusi.sdk.ktx

class BlinkListenerBinder internal constructor(private val headband: Headband) :
  ((Any) -> Unit) -> Unit {
  override fun invoke(func: (Any) -> Unit) = registerBlinkListener(func)

  private fun registerBlinkListener(func: (Any) -> Unit) =
    headband.fusiHeadband.setOnBlinkListener { emitBlink(func) }

  internal companion object {
    fun emitBlink(func: (Any) -> Unit) = func(Any())
  }
}
