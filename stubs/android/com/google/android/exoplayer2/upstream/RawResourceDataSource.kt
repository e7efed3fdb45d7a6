// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2) because it is not served here.
// Opens a rawresource:///<id> uri: checks that the raw resource exists and reports its length.
package com.google.android.exoplayer2.upstream

import android.content.Context
import android.net.Uri
import java.io.IOException

class RawResourceDataSource(private val context: Context) : DataSource {

    class RawResourceDataSourceException(message: String?, cause: Throwable? = null) : IOException(message, cause)

    var uri: Uri? = null
        private set

    @Throws(RawResourceDataSourceException::class)
    fun open(dataSpec: DataSpec): Long {
        val spec = dataSpec.uri
        if (spec.scheme != RAW_RESOURCE_SCHEME) throw RawResourceDataSourceException("URI must use scheme $RAW_RESOURCE_SCHEME")
        val resId = spec.lastPathSegment?.toIntOrNull()
            ?: throw RawResourceDataSourceException("Resource identifier must be an integer.")
        try {
            context.resources.openRawResource(resId).use { stream ->
                uri = spec
                return stream.available().toLong()
            }
        } catch (e: Exception) {
            throw RawResourceDataSourceException(e.message, e)
        }
    }

    /** The resource's stream is closed as soon as open has measured it; this forgets the uri. */
    fun close() {
        uri = null
    }

    companion object {
        const val RAW_RESOURCE_SCHEME = "rawresource"

        @JvmStatic
        fun buildRawResourceUri(rawResourceId: Int): Uri = Uri.parse("$RAW_RESOURCE_SCHEME:///$rawResourceId")
    }
}
