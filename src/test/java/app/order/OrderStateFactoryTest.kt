/*
 * Inflates the first pay step layout under the app theme, lets OrderStateFactory.createState pick
 * a state for a GoodsInfo and a coin balance, binds it and reads back the tv_begin button's text
 * and enabled flag. Virtual and physical goods are both checked at the price edge: against a 40.0
 * price, 39 coins are too few and 40 are enough. Physical goods also depend on stock and on
 * whether they were already exchanged.
 */
package app.order

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.Goods
import tech.velvivan.focusnow.data.entity.GoodsInfo
import testsupport.resetApp

/** The exchange button of a goods page as OrderStateFactory sets it for the goods and the user's coins. */
@RunWith(RobolectricTestRunner::class)
class OrderStateFactoryTest {

    @After
    fun tearDown() = resetApp()

    /**
     * Builds one goods record priced 40.0. stock sets the quantity of its single Goods entry, and
     * a null stock leaves the entry list null rather than empty.
     */
    private fun goods(virtual: Boolean, exchanged: Boolean = false, stock: Int? = 5) = GoodsInfo(
        1, "Item", "", null, null, null, 40.0, virtual, exchanged, true,
        stock?.let { listOf(Goods(11, "Item", 40.0, it, 1, 0)) }, null, null, null, null
    )

    /** The button bar after the state for goods and coins is bound: the button's text and whether it can be pressed. */
    private fun bar(goods: GoodsInfo, coins: Int): View {
        // Wraps the application in R.style.AppTheme so the layout's themed attributes resolve
        // outside an activity.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val bar = LayoutInflater.from(context).inflate(R.layout.fragment_pay_step_one, null).findViewById<View>(R.id.cs_step_one)
        // The !! fails the test at once if createState returns null for goods that are present.
        OrderStateFactory.createState(bar, goods, coins)!!.bind()
        return bar
    }

    private fun View.button() = findViewById<TextView>(R.id.tv_begin).let { it.text.toString() to it.isEnabled }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun virtualGoodsOpenOnceExchangedAndNeedTheirPriceInCoins() {
        assertEquals("Open the course" to true, bar(goods(virtual = true, exchanged = true), 0).button())
        assertEquals("Not enough coins" to false, bar(goods(virtual = true), 39).button())
        assertEquals("Exchange now" to true, bar(goods(virtual = true), 40).button())
        // With null goods createState returns null even with enough coins, so no layout is needed
        // for this case.
        assertNull(OrderStateFactory.createState(View(RuntimeEnvironment.getApplication()), null, 40))
    }

    @Test
    fun physicalGoodsAreExchangedOnceAndNeedCoinsAndStock() {
        assertEquals("Exchanged" to false, bar(goods(virtual = false, exchanged = true), 100).button())
        val poor = bar(goods(virtual = false), 39)
        assertEquals("Not enough coins" to false, poor.button())
        assertEquals("5 left in stock", poor.findViewById<TextView>(R.id.tv_stock).text.toString())
        // A stock of 0 and a missing stock list must both count as sold out.
        for (soldOut in listOf(goods(virtual = false, stock = 0), goods(virtual = false, stock = null))) {
            val bar = bar(soldOut, 100)
            assertEquals("Sold out" to false, bar.button())
            // A sold-out bar shows the qtb_stock tag and hides the coins group.
            assertEquals(true, bar.shown(R.id.qtb_stock) && !bar.shown(R.id.group_coins))
        }
        assertEquals("Exchange now" to true, bar(goods(virtual = false), 40).button())
    }
}
