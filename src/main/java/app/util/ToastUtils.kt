package app.util

import android.content.Context
import android.os.Looper
import android.widget.Toast

object ToastUtils {
    fun showToast (context: Context, messages: String, duration: Int) {
        // Toast needs a Looper on the calling thread, so one is prepared off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            (Toast.makeText(context, messages, duration)).show()
        }
        else {
            Looper.prepare()
            (Toast.makeText(context, messages, duration)).show()
            Looper.loop()
        }
    }
}
