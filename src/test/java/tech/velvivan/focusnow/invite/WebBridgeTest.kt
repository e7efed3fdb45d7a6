/*
 * Robolectric tests of the experience web pages calling into the app through their script bridge.
 * press does not run the page script: it downloads the page's HTML from the server, finds the
 * button by its label, parses the button's argument as JSON and calls the bridge method directly.
 * started reads the class of the next activity the page started, or null. A single test walks from
 * the treasure hunt to the tasks page and presses each button there. It ends by checking that a
 * page on another host gets an empty token.
 */
package tech.velvivan.focusnow.invite

import android.app.Activity
import android.view.View
import app.common2.AppConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.invite.activity.FocusExpWebActivity
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.planet.activity.PlanetEnergyActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.rocket.RocketGameActivity
import testsupport.StandInServer
import testsupport.activateExperience
import testsupport.callBridge
import testsupport.connectHeadband
import testsupport.nextStarted
import testsupport.openHome
import testsupport.openNext
import testsupport.pageUrl
import testsupport.releaseHeadband
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.startCourse
import testsupport.waitUntil
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private val server = StandInServer.server

    @Before
    fun activated() {
        server.setLatestVersion(67, "3.9.0", false)
        signInNewUser()
        activateExperience()
    }

    @After
    fun tearDown() {
        // The headband connected in the test is released here, and because this runs in @After it
        // is released even when the test fails.
        releaseHeadband()
        resetApp()
    }

    /** Presses the button labelled [label] on the page this activity shows: its script calls the app through the bridge. */
    private fun Activity.press(label: String) {
        // The page is fetched again over HTTP on each press from the URL the activity is showing;
        // the body is assumed to be present.
        val page = OkHttpClient().newCall(Request.Builder().url(pageUrl()).build()).execute().use { it.body()!!.string() }
        // Group 1 is the bridge method, group 2 the raw argument and group 3 the label. For
        // example, a button written as onclick='bridge("startLocalWeb", "tasks.html")'>Today's
        // treasure hunt</button> yields startLocalWeb, "tasks.html" with its quotes, and the
        // label. first throws if no button has that label.
        val button = Regex("""onclick='bridge\("(\w+)", (.*?)\)'>(.*?)</button>""").findAll(page).first { it.groupValues[3] == label }
        val (call, arg) = button.destructured
        // nextValue turns the argument's JSON text into the matching value, so "tasks.html" in
        // quotes becomes the String tasks.html and a bare number becomes a number.
        val value = JSONTokener(arg).nextValue()
        // startLocalWeb arguments are resolved against the current page, so tasks.html under
        // .../dist/experience/index.html becomes .../dist/experience/tasks.html, the URL checked
        // below.
        callBridge(call, if (call == "startLocalWeb") URL(URL(pageUrl()), value as String).toString() else value)
    }

    private fun Activity.started(): String? = nextStarted()?.component?.className

    @Test
    fun theExperiencePagesReachTheAppThroughTheBridge() {
        val home = openHome(0)
        waitUntil { home.findViewById<View>(R.id.homeExp)?.visibility == View.VISIBLE }
        home.findViewById<View>(R.id.homeExp).performClick()
        val treasureHunt = home.openNext()
        assertEquals(server.baseUrl() + "dist/experience/index.html", treasureHunt.pageUrl())
        // A page served from the server's own host gets the app's authorization header as its
        // token.
        assertEquals(AppConfig.authorizationHeader, treasureHunt.callBridge("getUserToken", ""))

        treasureHunt.press("Today's treasure hunt")
        val tasks = treasureHunt.openNext() as FocusExpWebActivity
        assertEquals(server.baseUrl() + "dist/experience/tasks.html", tasks.pageUrl())
        assertEquals(AppConfig.authorizationHeader, tasks.callBridge("getUserToken", ""))

        tasks.press("What is a treasure?")
        assertEquals("A treasure is the award of one day of training.", ShadowToast.getTextOfLatestToast())
        tasks.press("Start training")
        assertEquals(MainActivity::class.java.name, tasks.started())
        tasks.press("Do homework with focus")
        val homework = tasks.nextStarted()!!
        // Class and ItemIndex are compared as one pair. The extra defaults to 0, so only an
        // explicit 1 passes.
        assertEquals(MainActivity::class.java.name to 1, homework.component!!.className to homework.getIntExtra("ItemIndex", 0))
        // The headband is connected with attention 70 before the rocket course is pressed, which
        // the course's start path needs.
        connectHeadband(attention = 70.0)
        tasks.press("Rocket launch course")
        // This button's activity starts asynchronously, so the test waits for it before popping
        // it.
        waitUntil { shadowOf(tasks).peekNextStartedActivity() != null }
        // The course screen the button opened is started in turn, and it has to launch the rocket
        // game.
        assertEquals(RocketGameActivity::class.java.name, tasks.openNext().startCourse().started())
        tasks.press("Charge planet energy")
        assertEquals(PlanetEnergyActivity::class.java.name, tasks.started())
        tasks.press("Back to the home screen")
        assertEquals(MainActivity::class.java.name, tasks.started())
        tasks.press("Share this page")
        // Sharing starts no activity at all, so started returns null.
        assertNull(tasks.started())
        // a page from another host gets no token
        tasks.callBridge("startLocalWeb", "http://elsewhere.invalid/page.html")
        // A page from another host gets the empty string as its token.
        assertEquals("", tasks.openNext().callBridge("getUserToken", ""))
    }
}
