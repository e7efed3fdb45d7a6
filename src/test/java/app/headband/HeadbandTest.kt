/*
 * Drives the app with standInHeadband and the test server through sign-in, taking the band off and
 * putting it on, and unplugging and plugging it back in. Each test checks what HeadbandManager
 * reports and which hint, icon or dialog the screens show. Tests wait on conditions with waitUntil
 * or advance the main looper clock. tearDown disposes the subscriptions, releases the headband and
 * resets the app, so nothing from one test keeps collecting in the next.
 */
package app.headband

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.common2.AppConfig
import app.di.UserSession
import app.focus.attention.EegReporter
import app.focus.attention.bindHeadbandHint
import app.network.api.UserAuthApi
import app.network.client.ApiClientHolder
import app.reward.dialog.ContactGuideDialog
import app.util.WifiUtils
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.headband.StandInHeadband
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.login.activity.SignInActivity
import tech.velvivan.focusnow.ui.widget.ClearableEditText2
import tech.velvivan.focusnow.ui.widget.HeadbandStatusView
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus
import testsupport.StandInServer
import testsupport.connectHeadband
import testsupport.openHome
import testsupport.releaseHeadband
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.standInHeadband
import testsupport.waitUntil
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HeadbandTest {
    private val server = StandInServer.server
    /**
     * Holds every subscription a test makes, so tearDown can dispose of them all in one clear.
     */
    private val listening = CompositeDisposable()

    @After
    fun tearDown() {
        listening.clear()
        releaseHeadband()
        resetApp()
    }

    /**
     * Blocks the test thread until the server returns the signed-in user's hardware record,
     * fetched with the current authorization header.
     */
    private fun hardware() = runBlocking {
        ApiClientHolder.getInstance().createService(UserAuthApi::class.java).getUserInfo(AppConfig.authorizationHeader).hardware
    }

    private fun text(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getString(id)

    /** The statuses HeadbandManager reports from now on. */
    private fun statuses() = mutableListOf<HeadbandStatus>().also { list -> listening.add(HeadbandManager.statusFlow.subscribe { list.add(it) }) }

    /**
     * Advances the main looper's clock, so work posted with a delay runs without real waiting.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun signingInConnectsTheHeadbandAndTellsTheServer() {
        // Releases the headband first, so the connection checked below comes from this sign-in.
        releaseHeadband()
        standInHeadband.setTickMillis(50)
        val account = signInNewUser()
        // Clears the session that signInNewUser set up, so the sign-in screen starts with no user.
        UserSession.clear()
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        signIn.findViewById<ClearableEditText2>(R.id.tv_account).setText(account)
        signIn.findViewById<EditText>(R.id.password).setText("focus789")
        var attention: Double? = null
        listening.add(HeadbandManager.attentionFlow.subscribe { attention = it })
        signIn.findViewById<View>(R.id.tv_submit).performClick()
        // The first attention value shows that the band is connected and streaming. After that,
        // the status must be CONTACTED and the value must lie within 0 to 100.
        waitUntil { attention != null }
        assertEquals(HeadbandStatus.CONTACTED, HeadbandManager.connectedStatus)
        assertTrue(attention!! in 0.0..100.0)
        // The server's hardware record must reach stateConfigured and carry this headband's MAC.
        waitUntil { hardware()?.state == stateConfigured }
        assertEquals(StandInHeadband.MAC, hardware()!!.deviceId)
    }

    @Test
    fun statusFollowsTheHeadbandOffOnUnpluggedAndBack() {
        signInNewUser()
        releaseHeadband()
        // Subscribed after the release, so seen holds only the statuses of this test's connection
        // and later.
        val seen = statuses()
        connectHeadband()
        standInHeadband.takeOff()
        waitUntil { seen.last() == HeadbandStatus.NO_CONTACT }
        assertTrue(HeadbandManager.isWearing && !HeadbandManager.isContacted)
        standInHeadband.putOn()
        waitUntil { seen.last() == HeadbandStatus.CONTACTED }
        standInHeadband.unplug()
        waitUntil { seen.last() == HeadbandStatus.DISCONNECTED }
        assertTrue(!HeadbandManager.isWearing)
        standInHeadband.plugIn()
        waitUntil { seen.last() == HeadbandStatus.CONTACTED }
        // subList ends just before the first CONTACTED in seen; CONTACTING must appear somewhere
        // before it.
        assertTrue(HeadbandStatus.CONTACTING in seen.subList(0, seen.indexOf(HeadbandStatus.CONTACTED)))
    }

    @Test
    fun theHomeScreenPromptsWhenTheHeadbandIsNotConnected() {
        signInNewUser()
        connectHeadband()
        standInHeadband.unplug()
        // Waits until isWearing is false before opening home, so the home screen sees a band that
        // is not connected.
        waitUntil { !HeadbandManager.isWearing }
        openHome()
        idleFor(300)
        assertTrue(ShadowToast.showedToast(text(R.string.headband_no_connection_hint)))
    }

    @Test
    fun theTrainTabIconShowsTheHeadbandItsBatteryAndItsLoss() {
        signInNewUser()
        connectHeadband()
        waitUntil { hardware()?.state == stateConfigured }
        // openHome(0) opens the tab that holds the icon. shows compares both the icon's visibility
        // and the resource its drawable was made from.
        val icon = openHome(0).findViewById<HeadbandStatusView>(R.id.iv_headband_status)
        fun shows(res: Int) = icon.visibility == View.VISIBLE && shadowOf(icon.drawable).createdFromResId == res
        waitUntil { shows(R.drawable.ic_headband_connected) }
        // A battery of 0.1 switches the icon to low power while the band stays connected.
        // Unplugging then switches it to disconnected.
        standInHeadband.setBattery(0.1)
        waitUntil { shows(R.drawable.ic_headband_low_power) }
        standInHeadband.unplug()
        waitUntil { shows(R.drawable.ic_headband_disconnected) }
    }

    @Test
    fun theMyHeadbandRowTellsToPutItOn() {
        signInNewUser()
        connectHeadband()
        standInHeadband.takeOff()
        waitUntil { HeadbandManager.connectedStatus == HeadbandStatus.NO_CONTACT }
        val home = openHome(3)
        waitUntil { home.findViewById<View>(R.id.tv_headband) != null }
        home.findViewById<View>(R.id.tv_headband).performClick()
        assertTrue(ShadowToast.showedToast(text(R.string.headband_no_contact_hint)))
    }

    @Test
    fun theSessionHintTellsLowBatteryUnreachableHeadbandAndWifiOff() {
        signInNewUser()
        connectHeadband()
        val home = openHome()
        val hint = TextView(home)
        bindHeadbandHint(home, hint)
        // setBattery takes a fraction, so 0.15 appears as 15% in the hint.
        standInHeadband.setBattery(0.15)
        waitUntil { hint.text == "Headband battery is low (15%). Please charge it." }
        standInHeadband.unplug()
        // Once unplugged, with Wi-Fi still on, the hint becomes the not-same-Wi-Fi text.
        waitUntil { hint.text == text(R.string.not_same_wifi_hint) }
        @Suppress("DEPRECATION")
        try {
            WifiUtils.wifiManager.isWifiEnabled = false
            applyHint(hint)
            assertEquals(text(R.string.no_wifi_hint), hint.text)
        } finally {
            WifiUtils.wifiManager.isWifiEnabled = true
        }
    }

    /**
     * Computes the hint for HeadbandManager's current status with a no-op callback, without
     * waiting for a new status event.
     */
    private fun applyHint(hint: TextView) = app.focus.attention.applyHintForStatus(hint, {}, HeadbandManager.connectedStatus)

    @Test
    fun theContactGuideGoesOnOnceTheHeadbandIsPutOn() {
        signInNewUser()
        connectHeadband()
        val seen = statuses()
        standInHeadband.takeOff()
        waitUntil { seen.lastOrNull() == HeadbandStatus.NO_CONTACT }
        var goneOn = false
        val dialog = ContactGuideDialog(openHome()) { goneOn = true }
        dialog.show()
        // Advances 2.1 s of looper time with the band off, then reads the dialog's hint.
        idleFor(2100)
        assertEquals(text(R.string.headband_contact_new_hint), dialog.findViewById<TextView>(R.id.tv_headband_hint).text)
        standInHeadband.putOn()
        waitUntil { seen.last() == HeadbandStatus.CONTACTED }
        // Once contact is made, 1.1 s more must be enough for the dialog to call its callback and
        // close.
        idleFor(1100)
        assertTrue(goneOn && !dialog.isShowing)
    }

    @Test
    fun aRecordingUploadsItsEegToTheServer() {
        signInNewUser()
        connectHeadband(tickMillis = 10)
        val before = server.eegReports().size
        // The name "headband-test" becomes the third field of the report's source, which is how
        // mine picks out this recording's report.
        val reporter = EegReporter("headband-test")
        reporter.start()
        // until they settle on the skin again the electrodes pick up mains hum: a noisy recording is
        // always reported
        standInHeadband.takeOff()
        standInHeadband.putOn()
        // a session of an earlier test may still be reporting: take this recording's report
        val mine = { server.eegReports().drop(before).firstOrNull { "headband-test" in it["source"].asString } }
        waitUntil(30_000) { mine() != null }
        val report = mine()!!
        assertEquals("FocusNow,${StandInHeadband.MAC},headband-test,AN", report["source"].asString)
        // The report carries 240 rows of 125 values each. Taking the band off and putting it back
        // on makes the recording noisy, so its noiseRate must be above zero.
        assertEquals(240, report["data"].asJsonArray.size())
        assertEquals(125, report["data"].asJsonArray[0].asJsonArray.size())
        assertTrue(report["noiseRate"].asFloat > 0)
    }
}
