package tech.velvivan.focusnow.promote

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.VideoView
import androidx.viewpager.widget.ViewPager
import app.common2.AppConfig
import com.youth.banner.Banner
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.CourseProgress
import testsupport.StandInServer
import testsupport.addPlans
import testsupport.advance
import testsupport.click
import testsupport.courseApi
import testsupport.openCoursesTab
import testsupport.openNext
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.texts
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class PromoteHomeTest {
    private val server = StandInServer.server

    @Before
    fun signedIn() {
        signInNewUser()
    }

    @After
    fun tearDown() = resetApp()

    private val auth get() = AppConfig.authorizationHeader

    /**
     * The wait advances the clock on every poll and needs all the given texts at once.
     */
    private fun View.shows(vararg text: String) = try {
        waitUntil {
            advance()
            texts().containsAll(text.toList())
        }
    } catch (e: IllegalStateException) {
        throw AssertionError("${text.toList()} are not all among ${texts()}", e)
    }

    /** The lecture page the detail screen loaded, as the stand-in server serves it. */
    private fun lecturePage(detail: android.app.Activity): String {
        val url = shadowOf(detail.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        // The page is fetched over HTTP with a new OkHttp client, so the check reads the server's
        // HTML rather than what the Robolectric web view rendered.
        return okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body()!!.string() }
    }

    @Test
    fun theHomeShowsBannersLecturesClassesAndTheAddedCoursesOfEachSubject() {
        addPlans(101, 102)
        val (activity, view) = openCoursesTab()
        // With plans 101 and 102 added, the maths tab shows "Grade 7" and "PEP edition".
        view.shows("Planning homework time", "Reading with focus", "A day of a focused student", "Grade 7", "PEP edition")
        view.findViewById<View>(R.id.tv_my_physics).performClick()
        // The physics tab shows plan 102's "Grade 8", and chemistry, which has no plan, shows the
        // placeholder.
        view.findViewById<View>(R.id.rv_course).shows("Grade 8")
        view.findViewById<View>(R.id.tv_my_chemistry).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cs_place_holder).visibility)
        // each news banner opens the lecture it announces
        val pages = view.findViewById<Banner>(R.id.banner_promote).getChildAt(0) as ViewGroup
        // The banner's first child holds the pages; the test waits until both lecture pages are
        // attached.
        waitUntil { advance(); pages.childCount == 2 }
        val opened = (0 until 2).map {
            pages.getChildAt(it).performClick()
            // Each click opens a lecture screen, and the title is taken from the first h1 in the
            // HTML it loaded.
            Regex("<h1>(.*)</h1>").find(lecturePage(activity.openNext()))!!.groupValues[1]
        }
        // The titles are compared as a set, so the banner's order does not matter.
        assertEquals(setOf("Sleep and attention", "Planning homework time"), opened.toSet())
    }

    @Test
    fun aCourseAddedFromTheAddPageShowsUnderAllMyCourses() {
        val (home, view) = openCoursesTab()
        view.findViewById<View>(R.id.tv_add).performClick()
        val add = home.openNext()
        add.window.decorView.click("Maths 7A")
        add.window.decorView.shows("Rational numbers\nLinear equations")
        add.window.decorView.click(add.getString(R.string.add_course))
        // The server must list exactly plan 101 under maths before the added courses are checked
        // on the page.
        waitUntil { runBlocking { courseApi.listMinePlans(auth)!!.math.orEmpty().map { it.id } } == listOf(101) }
        add.window.decorView.shows("Positive and negative numbers", "The number line")
        view.findViewById<View>(R.id.tv_check).performClick()
        home.openNext().window.decorView.shows("Maths 7A", "PEP edition")
    }

    @Test
    fun addingFromAllMyCoursesOpensTheAddPageOnTheSubjectChosenThere() {
        val (home, view) = openCoursesTab()
        view.findViewById<View>(R.id.tv_check).performClick()
        val mine = home.openNext()
        mine.findViewById<View>(R.id.tv_my_physics).performClick()
        mine.window.decorView.click(mine.getString(R.string.add_course))
        // Adding from the user's courses page closes that page and opens the add page.
        assertTrue(mine.isFinishing)
        val add = mine.openNext()
        val pager = add.findViewById<ViewPager>(R.id.view_pager)
        waitUntil { advance(); pager.adapter != null }
        // The add page must open on the subject chosen before, and the pager's adapter is waited
        // for first.
        assertEquals(add.getString(R.string.middle_physics), pager.adapter!!.getPageTitle(pager.currentItem))
    }

    @Test
    fun familyLecturesOpenTheirPageAndThePastOnesTheirRecording() {
        val (home, view) = openCoursesTab()
        view.findViewById<View>(R.id.tv_more_course1).performClick()
        val lectures = home.openNext()
        lectures.window.decorView.click("Reading with focus")
        val past = lectures.openNext()
        assertTrue(lecturePage(past).contains("<h1>Reading with focus</h1>"))
        past.window.decorView.click(past.getString(R.string.watch_review))
        val video = past.openNext().findViewById<VideoView>(R.id.video_view)
        // A past lecture plays its recording from the server's base URL.
        assertEquals(server.baseUrl() + "bhsf/open/lecture-3.m3u8", shadowOf(video).videoPath)
        // the lecture still to come, on the banner of the lecture page
        waitUntil { advance(); lectures.findViewById<View>(R.id.iv_banner_bg).hasOnClickListeners() }
        lectures.findViewById<View>(R.id.iv_banner_bg).performClick()
        val coming = lectures.openNext()
        assertTrue(lecturePage(coming).contains("<h1>Sleep and attention</h1>"))
        // The upcoming lecture's page is expected to show the share entry.
        coming.window.decorView.shows(coming.getString(R.string.listener_share))
    }

    @Test
    fun anExcellentClassPlaysItsVideo() {
        val (home, view) = openCoursesTab()
        view.findViewById<View>(R.id.tv_more_course2).performClick()
        val classes = home.openNext()
        classes.window.decorView.click("Breaking the phone habit")
        val video = classes.openNext().findViewById<VideoView>(R.id.video_view)
        // The class plays its own stream from the server's base URL.
        assertEquals(server.baseUrl() + "bhsf/open/class-12.m3u8", shadowOf(video).videoPath)
    }

    @Test
    fun watchHistoryAndLikedCoursesAreListedAndDeleted() {
        addPlans(101)
        runBlocking {
            // Progress 12 against the 30 that other tests treat as finished gives the 40% the
            // history shows.
            courseApi.updateCourseProgress(auth, CourseProgress(10111, 12))
            courseApi.likeCourses(auth, "10112")
        }
        val (home, view) = openCoursesTab()
        view.findViewById<View>(R.id.iv_record).performClick()
        val history = home.openNext()
        history.window.decorView.shows("Positive and negative numbers", "已观看40%")
        // The navbar button, a tap on the entry and then the clear button empty the list; the
        // server's history must then be empty too.
        history.findViewById<View>(R.id.btn_navbar_share).performClick()
        history.window.decorView.click("Positive and negative numbers")
        history.findViewById<View>(R.id.tv_clear).performClick()
        waitUntil { advance(); history.findViewById<View>(R.id.history_default_layout).visibility == View.VISIBLE }
        assertTrue(runBlocking { courseApi.listHistory(auth)!! }.isEmpty())

        view.findViewById<View>(R.id.iv_like).performClick()
        val liked = home.openNext()
        liked.window.decorView.shows("The number line")
        liked.findViewById<View>(R.id.btn_navbar_share).performClick()
        // The liked list is emptied the same way, with the clear-all button, and the empty layout
        // and server list confirm it.
        liked.findViewById<View>(R.id.tv_all_clear).performClick()
        waitUntil { advance(); liked.findViewById<View>(R.id.collection_default_layout).visibility == View.VISIBLE }
        assertTrue(runBlocking { courseApi.listLikedCourses(auth)!! }.isEmpty())
    }
}
