package app.util

import android.widget.Toast
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
}
