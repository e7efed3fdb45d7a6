/*
 * Invoking this binder registers the callback as the headband's error listener; each
 * FusiHeadbandError is forwarded unchanged through emitError, and Headband builds its error stream
 * from this binder.
 */
package tech.velvivan.fusi.sdk.ktx

import tech.velvivan.fusi.sdk.FusiHeadbandError

class ErrorListenerBinder internal constructor(private val headband: Headband) :
  ((FusiHeadbandError) -> Unit) -> Unit {
  override fun invoke(func: (FusiHeadbandError) -> Unit) = registerErrorListener(func)

  private fun registerErrorListener(func: (FusiHeadbandError) -> Unit) =
    headband.fusiHeadband.setOnErrorListener { emitError(func, it) }

  internal companion object {
    fun emitError(func: (FusiHeadbandError) -> Unit, e: FusiHeadbandError) = func(e)
  }
}
