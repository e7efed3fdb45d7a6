/*
 * Calls ToastUtils.showToast from two threads under Robolectric. On the main thread the toast text
 * can be read at once. From a worker thread the call returns without blocking, and the toast
 * appears only after the main looper runs.
 */
package app.util

import android.os.Looper
import android.widget.Toast
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastUtilsTest {
    @After
    fun tearDown() = testsupport.resetApp()

    @Test
    fun toastOnTheMainThreadShowsTheMessage() {
        ToastUtils.showToast(RuntimeEnvironment.getApplication(), "saved", Toast.LENGTH_SHORT)
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun toastFromAWorkerThreadReturnsAndShowsOnTheMainThread() {
        val worker = Thread { ToastUtils.showToast(RuntimeEnvironment.getApplication(), "sent", Toast.LENGTH_SHORT) }
        // A daemon thread cannot keep the JVM alive if it hangs. The 5-second join bounds the
        // wait, and isAlive then catches a worker that blocked.
        worker.isDaemon = true
        worker.start()
        worker.join(5000)
        assertFalse(worker.isAlive)
        // Idling the main looper runs what the worker posted to it; before this, the latest toast
        // is not yet "sent".
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("sent", ShadowToast.getTextOfLatestToast())
    }
}
