/*
 * Invoking this binder registers the callback as the headband's orientation listener. Unlike the
 * other binders, it does not pass the value through: each raw Int code is converted with
 * HeadbandOrientation.fromInt first.
 */
package tech.velvivan.fusi.sdk.ktx

class OrientationListenerBinder internal constructor(private val headband: Headband) :
  ((HeadbandOrientation) -> Unit) -> Unit {
  override fun invoke(func: (HeadbandOrientation) -> Unit) = registerOrientationListener(func)

  private fun registerOrientationListener(func: (HeadbandOrientation) -> Unit) =
    headband.fusiHeadband.setOnOrientationChangeListener { emitOrientation(func, it) }

  internal companion object {
    fun emitOrientation(func: (HeadbandOrientation) -> Unit, e: Int) =
      func(HeadbandOrientation.fromInt(e))
  }
}
