/*
 * Callback pair that reports either a resulting file or the failure that prevented it.
 */
package app.media.player

import java.io.File

interface FileCallback {
    fun onSuccess(file: File)
    fun onError(e: Throwable)
}
