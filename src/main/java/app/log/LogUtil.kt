/*
 * Forwards messages and throwables to Timber at debug, info, warn or error level; the several
 * names for one level all log the same way.
 */
package app.log

import timber.log.Timber

/** The app's log, written through Timber. */
object LogUtil {
    fun d(message: String) = Timber.d(message)
    fun debug(message: String) = Timber.d(message)
    fun log(message: String) = Timber.d(message)
    fun i(message: String) = Timber.i(message)
    fun info(message: String) = Timber.i(message)
    fun warn(message: String) = Timber.w(message)
    fun e(message: String) = Timber.e(message)
    /**
     * The message defaults to empty so a throwable can be logged alone.
     */
    fun e(t: Throwable?, message: String = "") = Timber.e(t, message)
    fun error(message: String) = Timber.e(message)
    fun error(t: Throwable?, message: String = "") = Timber.e(t, message)
    fun logError(t: Throwable?) = Timber.e(t)
}
