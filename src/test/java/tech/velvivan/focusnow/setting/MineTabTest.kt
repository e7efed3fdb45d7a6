/*
 * Checks the Mine tab and the screens it opens against StandInServer's server, comparing what is
 * shown with serverUserInfo(), which reads the signed-in user back from that server. Before each
 * test the server's latest-version answer is set and a new user signs in; each test then opens the
 * tab with openMine and follows a row through openNext. Because the tab and its screens load
 * asynchronously, the checks poll with waitUntil, and resetApp clears the app after each test.
 */
package tech.velvivan.focusnow.setting

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.common2.AppConfig
import app.di.RewardHelper
import app.network.api.TrainingApi
import app.network.client.ApiClientHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.setting.ui.activity.DivisionListActivity
import tech.velvivan.focusnow.setting.ui.activity.MyCoinsActivity
import tech.velvivan.focusnow.setting.ui.activity.MyDivisionDetailActivity
import tech.velvivan.focusnow.train.model.EEG
import tech.velvivan.focusnow.train.model.TrainRecord
import testsupport.StandInServer
import testsupport.openMine
import testsupport.openNext
import testsupport.resetApp
import testsupport.serverUserInfo
import testsupport.signInNewUser
import testsupport.tap
import testsupport.texts
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class MineTabTest {
    @Before
    fun signedIn() {
        // Set before sign-in, so any version check the app makes from then on gets this answer.
        StandInServer.server.setLatestVersion(67, "3.9.0", false)
        signInNewUser()
    }

    @After
    fun tearDown() = resetApp()

    @Test
    fun theMineTabShowsTheCoinsTheDivisionTheTimeStudiedAndTheMallTeaser() {
        // ten minutes of training, uploaded as the training screens do
        val now = System.currentTimeMillis()
        // The EEG spans 600_000 ms before now up to now, ten minutes, matching the record's
        // duration of 600 seconds and the "Studied 10 min" text.
        val eeg = EEG("mine-1", now, now, null, null, listOf(60.0), listOf(now), now - 600_000, now)
        // The upload runs to completion on Dispatchers.IO before the tab opens, so the tab's first
        // load already finds the record.
        runBlocking(Dispatchers.IO) {
            ApiClientHolder.getInstance().createService(TrainingApi::class.java).addTrainRecord(
                AppConfig.authorizationHeader, "3.9.0", TrainRecord("mine-1", now, now, 1, duration = 600, award = 0, eeg = eeg, lowerAttentionWarnNum = 0))
        }
        val home = openMine()
        waitUntil { home.findViewById<TextView>(R.id.tv_continue_time).text.startsWith("Studied 10 min in total") }
        val coins = home.findViewById<TextView>(R.id.tv_coins_count)
        // serverUserInfo() is fetched on every check, so the shown count must match the server's
        // current corns.
        waitUntil { coins.text.toString() == serverUserInfo().corns.toString() }
        assertEquals(serverUserInfo().division.name, home.findViewById<TextView>(R.id.qb_button).text.toString())
        // the mall teaser: the goods the mall recommends first
        waitUntil { home.findViewById<View>(R.id.qtb_group).visibility == View.VISIBLE }
        assertTrue(home.findViewById<TextView>(R.id.tv_charge_tips).text.startsWith(home.getString(R.string.about_mine_mall_guide)))
    }

    @Test
    fun theCoinLedgerListsTheRewardsEarned() {
        // Cleared before the tab opens; the test then waits for the server to reach at least 50
        // corns, which the ledger lists as the first sign-in reward of +50.
        RewardHelper.lastRewardTime = 0
        val home = openMine()
        waitUntil { serverUserInfo().corns >= 50 }
        home.findViewById<View>(R.id.cs_coins).performClick()
        val ledger = home.openNext()
        assertTrue(ledger is MyCoinsActivity)
        waitUntil { ledger.window.decorView.texts().containsAll(listOf("First sign-in reward", "+50")) }
    }

    @Test
    fun theDivisionDetailShowsTheUsersDivisionAndOpensTheListOfAll() {
        val home = openMine()
        home.findViewById<View>(R.id.qb_button).performClick()
        val detail = home.openNext()
        assertTrue(detail is MyDivisionDetailActivity)
        // The shown text is the division name followed by one space, and it is compared with
        // exactly that.
        waitUntil { detail.findViewById<TextView>(R.id.division).text.toString() == serverUserInfo().division.name + " " }
        detail.tap(R.id.check)
        val all = detail.openNext()
        assertTrue(all is DivisionListActivity)
        // The list of all divisions counts as loaded once the sixth avatar (index 5) has an image.
        waitUntil { all.findViewById<ImageView>(R.id.iv_avatar_5).drawable != null }
    }
}
