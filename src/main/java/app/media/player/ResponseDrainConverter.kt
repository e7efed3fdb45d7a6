/*
 * OkGo converter that reads and discards the whole response body in 8192-byte chunks, returning a
 * placeholder object instead of content.
 */
package app.media.player

import com.lzy.okgo.convert.Converter
import okhttp3.Response

class ResponseDrainConverter : Converter<Any> {
    override fun convertResponse(response: Response): Any {
        val bytes = ByteArray(8192)
        val inp = response.body()?.byteStream()
        inp?.let {
            var read = it.read(bytes)
            while (read > 0) {
                read = it.read(bytes)
            }
        }
        return Any()
    }
}
