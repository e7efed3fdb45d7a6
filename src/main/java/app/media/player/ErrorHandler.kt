/*
 * Turns throwables into ResponseThrowable values and can show their server message as a toast.
 * Exceptions go through ExceptionHandler; other throwables are wrapped with code 1000.
 */
package app.media.player

import app.android.ui.AndroidUtils
import app.network.error.ExceptionHandler
import app.network.error.ExceptionHandler.ResponseThrowable
import org.json.JSONObject
import timber.log.Timber
import tech.velvivan.focusnow.FocusApp

object ErrorHandler {
    /**
     * Returns true only when errorMessage parses as JSON with a non-blank "message" string, which
     * is then toasted; a parse failure or a missing key leaves it false.
     */
    fun handleError(e: Throwable): Boolean {
        var consumed = false
        Timber.e(e)
        val err = if(e is Exception) {
            ExceptionHandler.toResponseThrowable(e)
        } else {
            ResponseThrowable(e, 1000)
        }
        try {
            consumed = (JSONObject(err.errorMessage).getString("message").let { msg ->
                if (msg.isNotBlank()) {
                    AndroidUtils.showToast(FocusApp.app, msg)
                    true
                } else {
                    false
                }
            })
        } catch (e: Exception) {
        }

        return consumed
    }

    fun toErrorInfo(e: Throwable): ResponseThrowable {
        Timber.e(e)
        val err = if(e is Exception) {
            ExceptionHandler.toResponseThrowable(e)
        } else {
            ResponseThrowable(e, 1000)
        }
        return err
    }
}
