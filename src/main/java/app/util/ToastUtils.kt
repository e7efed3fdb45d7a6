package app.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastUtils {
    fun showToast (context: Context, messages: String, duration: Int) {
        // Toast needs a Looper on the calling thread, so calls off the main thread are posted to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            (Toast.makeText(context, messages, duration)).show()
        }
        else {
            Handler(Looper.getMainLooper()).post {
                (Toast.makeText(context, messages, duration)).show()
            }
        }
    }
}
