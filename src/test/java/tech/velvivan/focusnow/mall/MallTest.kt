package tech.velvivan.focusnow.mall

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.common2.AppConfig
import app.di.RewardHelper
import app.network.api.GoodsApi
import app.network.client.ApiClientHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.OrderBody
import tech.velvivan.focusnow.homework.activity.HomeWorkSettingActivity
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.mall.activity.FocusMallActivity
import tech.velvivan.focusnow.mall.activity.FocusMallChanedDetailActivity
import tech.velvivan.focusnow.mall.activity.FocusMallDetailActivity
import tech.velvivan.focusnow.mall.activity.FocusMallEntityOrderActivity
import tech.velvivan.focusnow.mall.activity.FocusShoppingHistoryActivity
import tech.velvivan.focusnow.mall.activity.MallProtocolCommonActivity
import tech.velvivan.focusnow.ui.dialog.FirstUseRewardDialog
import testsupport.StandInServer
import testsupport.coins
import testsupport.nextStarted
import testsupport.openHome
import testsupport.openNext
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.texts
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class MallTest {
    private val server = StandInServer.server

    @Before
    fun signedIn() {
        signInNewUser()
    }

    @After
    fun tearDown() = resetApp()


    /** The home screen on [tab] once the new user has the first-use reward's 50 coins, earned as the app earns them. */
    private fun homeWithReward(tab: Int = 3): MainActivity {
        // The reset to 0 comes before the home opens; the helper then waits until the balance
        // reaches exactly 50.
        RewardHelper.lastRewardTime = 0
        val home = openHome(tab)
        waitUntil { coins() == 50 }
        return home
    }

    /** The mall, opened from the Mine tab's mall entry. */
    private fun openMall(home: MainActivity): FocusMallActivity {
        // The entry view is waited for before it is clicked, because the Mine tab's layout may not
        // be attached when the home first opens.
        waitUntil { home.findViewById<View>(R.id.cs_mall_entry) != null }
        home.findViewById<View>(R.id.cs_mall_entry).performClick()
        return home.openNext() as FocusMallActivity
    }

    private fun Activity.shows(text: String) = window.decorView.texts().contains(text)

    /** Taps the clickable view that holds the shown text, as a finger on it would. */
    private fun Activity.tap(text: String) {
        // The wait only checks that the text is shown somewhere; the search below also needs it to
        // sit in a visible TextView whose full text matches.
        waitUntil { shows(text) }
        // This is a depth-first search that stops at the first match. Views that are not VISIBLE
        // are skipped together with their children, and only an exact match of the whole text
        // counts.
        fun find(v: View): View? = when {
            v.visibility != View.VISIBLE -> null
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var v: View = find(window.decorView)!!
        // The climb goes to the nearest ancestor with a click listener, so tapping a label inside
        // a clickable item clicks the item, as a real touch would.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    @Test
    fun theFirstUseRewardOpensTheMallWithTheBalanceTheMatchAndTheGoods() {
        val home = homeWithReward(0)
        waitUntil { ShadowDialog.getShownDialogs().any { it is FirstUseRewardDialog } }
        // The reward dialog's store button is what opens the mall here, not the Mine tab entry.
        ShadowDialog.getShownDialogs().first { it is FirstUseRewardDialog }.findViewById<View>(R.id.bt_go_store).performClick()
        val mall = home.openNext() as FocusMallActivity
        // The 50 is the balance shown in the mall; the two named goods are on the first page.
        waitUntil { mall.shows("50") && mall.shows("Champion medal") && mall.shows("Star pencil case") }
        // Setting the pager directly shows the second tab without a swipe.
        mall.findViewById<ViewPager>(R.id.vp_mall).currentItem = 1
        waitUntil { mall.shows("Homework focus pack") && mall.shows("Focus notebook") }
        // a match item opens through its phase; it costs more than the user has
        mall.tap("Champion medal")
        val detail = mall.openNext() as FocusMallDetailActivity
        waitUntil { detail.shows("Champion medal") && detail.shows("Not enough coins") }
        // With 50 coins and a price above that, the detail page shows the shortage and keeps its
        // begin button disabled.
        assertFalse(detail.findViewById<TextView>(R.id.tv_begin).isEnabled)
    }

    @Test
    fun theMatchRulesLinkOpensTheMallRules() {
        val mall = openMall(openHome(3))
        val link = mall.findViewById<TextView>(R.id.tvRuleLink)
        waitUntil { link.text.isNotEmpty() }
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        val rules = mall.openNext() as MallProtocolCommonActivity
        waitUntil { rules.findViewById<WebView>(R.id.setting_service_statement_webview) != null }
        val page = rules.findViewById<WebView>(R.id.setting_service_statement_webview)
        assertEquals(server.baseUrl() + "dist/description/mall/index.html", shadowOf(page).lastLoadedUrl)
    }

    /** The page of an item of the mall's second tab, opened with the user's 50 coins. */
    private fun goodsPage(name: String): FocusMallDetailActivity {
        val mall = openMall(homeWithReward())
        mall.findViewById<ViewPager>(R.id.vp_mall).currentItem = 1
        mall.tap(name)
        val detail = mall.openNext() as FocusMallDetailActivity
        // The page counts as ready only when it shows both the item name and the exchange button.
        waitUntil { detail.shows(name) && detail.shows("Exchange now") }
        return detail
    }

    @Test
    fun exchangingAVirtualItemTakesItsCoinsAndThenOpensIt() {
        val detail = goodsPage("Homework focus pack")
        detail.tap("Exchange now")
        detail.tap("Confirm the exchange")
        waitUntil { detail.shows("Open the course") }
        // The balance goes from 50 to 20, so this item costs 30 coins.
        assertEquals(20, coins())
        detail.tap("Open the course")
        // Only the intent the page started is checked; the homework settings activity itself is
        // not built.
        assertEquals(HomeWorkSettingActivity::class.java.name, detail.nextStarted()!!.component!!.className)
    }

    @Test
    fun orderingAPhysicalItemTakesADeliveryAddress() {
        val detail = goodsPage("Focus notebook")
        detail.tap("Exchange now")
        val order = detail.openNext() as FocusMallEntityOrderActivity
        waitUntil { order.shows("Focus notebook") }
        order.findViewById<EditText>(R.id.et_receiver).setText("Li Lei")
        order.findViewById<EditText>(R.id.et_phone).setText("13812345678")
        order.findViewById<EditText>(R.id.et_address_detail).setText("1 Study Road")
        // The three fields are filled, but no region is chosen yet, so submitting must still be
        // disabled.
        assertFalse(order.findViewById<View>(R.id.tv_submit_order).isEnabled)
        // The region picker is opened only after the region list request has reached the server,
        // so the picker has data to show.
        waitUntil { server.lastHeaders("/region/list") != null }
        order.findViewById<View>(R.id.tv_region).performClick()
        val picker = ShadowDialog.getLatestDialog()
        waitUntil { picker.findViewById<View>(R.id.options3).visibility == View.VISIBLE }
        picker.findViewById<View>(R.id.btnSubmit).performClick()
        // Confirming without turning the wheels takes the first entry at each of the three levels,
        // joined with no separator.
        assertTrue(order.shows("BeijingBeijingDongcheng"))
        order.tap("Submit order")
        // The confirmation shows the receiver and phone separated by two spaces, then the address
        // on its own line.
        waitUntil { order.shows("Li Lei  13812345678\n1 Study Road") }
        order.tap("Confirm the exchange")
        waitUntil { order.isFinishing }
        // 50 minus 10 means the notebook costs 40 coins.
        assertEquals(10, coins())
    }

    @Test
    fun theExchangeHistoryListsAnOrderAndOpensItsDetail() {
        val mall = openMall(homeWithReward())
        // The order is placed through the API directly, not through the mall screens, and the
        // history screen is expected to list it under the virtual item's name.
        runBlocking(Dispatchers.IO) {
            ApiClientHolder.getInstance().createService(GoodsApi::class.java)
                .confirmOrder(AppConfig.authorizationHeader, OrderBody(11, 1, 0, 0))
        }
        mall.tap("Orders")
        val history = mall.openNext() as FocusShoppingHistoryActivity
        history.tap("Homework focus pack")
        val detail = history.openNext() as FocusMallChanedDetailActivity
        assertTrue(detail.shows("Homework focus pack"))
    }
}
