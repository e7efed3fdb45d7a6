/*
 * Signs a new user in against StandInServer and opens the home screen on tab 0. It then taps
 * tv_other_task and waits until the server has recorded the fn2.5_index_moreCourse event for that
 * account, which shows that an action on the train tab reaches the tracking endpoint.
 */
package app.reward.analytics

import android.view.View
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.velvivan.focusnow.R
import testsupport.StandInServer
import testsupport.openHome
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val server = StandInServer.server

    @After
    fun tearDown() = resetApp()

    @Test
    fun anActionOnTheTrainTabReachesTheTrackingEndpoint() {
        server.setLatestVersion(67, "3.9.0", false)
        val account = signInNewUser()
        val home = openHome(0)
        // The view appears only after the tab's content loads, so the click waits for it.
        waitUntil { home.findViewById<View>(R.id.tv_other_task) != null }
        home.findViewById<View>(R.id.tv_other_task).performClick()
        waitUntil { "fn2.5_index_moreCourse" in server.trackedEvents(account) }
    }
}
