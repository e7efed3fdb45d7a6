/*
 * Runs BrisaNoWorkActivity under Robolectric as a newly signed-in user and watches the shadow
 * NotificationManager. Pausing the activity must post exactly one notification titled with the
 * in_homework string, and resuming it must clear every notification; resetApp after each test
 * keeps state from reaching the next one.
 */
package app.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.homework.activity.BrisaNoWorkActivity
import testsupport.resetApp
import testsupport.signInNewUser

@RunWith(RobolectricTestRunner::class)
class SessionNotificationTest {

    @After
    fun tearDown() = resetApp()

    /**
     * The homework session as the home screen's "continue" dialog starts it (its start from the
     * app runs through the pre-task video first, which the stand-ins don't serve yet).
     */
    @Test
    fun aHomeworkSessionInTheBackgroundShowsItsNotificationUntilItIsBack() {
        signInNewUser()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, BrisaNoWorkActivity::class.java)
            .putExtra("duration", 1500).putExtra("subject", "Math").putExtra("subtag", "Homework").putExtra("model", 2).putExtra("restTime", 0L)
        // setup() takes the activity through create, start and resume, so the session is in the
        // foreground before the pause below.
        val session = Robolectric.buildActivity(BrisaNoWorkActivity::class.java, intent).setup()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        session.pause()
        // single() fails on zero or on more than one notification, so this also checks that
        // pausing posts no duplicate.
        assertEquals(app.getString(R.string.in_homework), shadowOf(notifications.allNotifications.single()).contentTitle)
        session.resume()
        // Resuming removes the notification rather than updating it, so the list must be empty,
        // not just retitled.
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
