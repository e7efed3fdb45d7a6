package app.media.player

import d.s.a.g.b
import okhttp3.Response

class ResponseDrainConverter : b<Any> {
    /**
     * Reads and discards the stream until read returns 0 or -1, then returns an empty object.
     */
    override fun i(response: Response): Any {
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
