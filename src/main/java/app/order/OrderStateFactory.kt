/*
 * Turns a goods record and the user's coin count into one button state, which then restyles an
 * order layout. createState picks the state from whether the item is virtual, already exchanged,
 * affordable and in stock. Calling bind on the returned object writes text, the enabled flag and
 * visibility onto views found by id inside the given container. Callers run createState first and
 * then bind, and a null goods record yields no state.
 */
package app.order

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.GoodsInfo

object OrderStateFactory {

    /**
     * Branches are tested top to bottom, and only an affordable, unexchanged non-virtual item
     * reaches the stock check. For example, a price of 100 with 80 coins on an unexchanged
     * non-virtual item gives LessCoinsState even when its stock is zero.
     */
    fun createState(cs_step_one: View, goodsInfo: GoodsInfo?, coins: Int): OrderButtonState? {
        goodsInfo ?: return null
        // Only coins strictly below the price count as too few, so coins equal to the price are
        // enough.
        val lessFocusCoins = coins < goodsInfo.price.toInt()
        return when {
            //线上可直接进入
            goodsInfo.virtual && goodsInfo.exchanged -> OrderButtonState.EnterCourseState(cs_step_one)
            //线上课不能直接进入
            goodsInfo.virtual && !goodsInfo.exchanged && lessFocusCoins -> OrderButtonState.LessCoinsVirtualState(cs_step_one)
            goodsInfo.virtual && !goodsInfo.exchanged && !lessFocusCoins -> OrderButtonState.CoinsState(cs_step_one)
            //线下课已兑换
            !goodsInfo.virtual && goodsInfo.exchanged -> OrderButtonState.ExchangedState(cs_step_one)
            //线下课未兑换
            !goodsInfo.virtual && !goodsInfo.exchanged && lessFocusCoins -> OrderButtonState.LessCoinsState(
                cs_step_one,
                goodsInfo
            )
            else -> {
                // Only the first SKU's stock is read. A missing list, an empty list and a null
                // stock all count as zero and select the out-of-stock state.
                val stock = goodsInfo.skuList?.firstOrNull()?.stock ?: 0
                if (stock == 0) {
                    OrderButtonState.OutOfStockState(cs_step_one)
                } else {
                    OrderButtonState.NoActionState(cs_step_one)
                }
            }
        }
    }

    /**
     * Each subclass keeps the container it was built with, so the container must hold whichever
     * view ids the chosen state looks up.
     */
    sealed class OrderButtonState(
        val view: View,
    ) {
        /**
         * Each state sets only its listed properties, and any other view keeps what an earlier
         * bind or the layout left there.
         */
        abstract fun bind()

        /**
         * The state is default state
         */
        class NoActionState(view: View) : OrderButtonState(view) {
            // Leaves every view untouched.
            override fun bind() {

            }
        }

        /**
         * 进入课程 课程兑换完成对状态
         */
        class ExchangedState(container: View) : OrderButtonState(container) {
            override fun bind() {
                view.findViewById<TextView>(R.id.tv_begin).text =
                    view.context.getString(R.string.mall_order_tips14)
                view.findViewById<TextView>(R.id.tv_begin).isEnabled = false
                view.findViewById<Group>(R.id.group_coins).visibility = View.VISIBLE
            }
        }

        /**
         * 专注币不足的线下课状态，显示库存
         */
        class LessCoinsState(container: View, private val goodsInfo: GoodsInfo) :
            OrderButtonState(container) {
            override fun bind() {
                view.findViewById<TextView>(R.id.tv_begin).isEnabled = false
                view.findViewById<TextView>(R.id.tv_begin).text =
                    view.context.getString(R.string.mall_less_coins)
                view.findViewById<Group>(R.id.group_coins).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.tv_stock).visibility = View.VISIBLE
                // When the first SKU has no stock value, the stock text keeps its previous content
                // although the view is still made visible.
                val stock = goodsInfo.skuList?.firstOrNull()?.stock
                if (stock != null) {
                    view.findViewById<TextView>(R.id.tv_stock).text =
                        view.resources.getString(R.string.mall_order_tips5, stock)
                }
            }
        }

        /**
         * 无库存的状态
         */
        class OutOfStockState(container: View) : OrderButtonState(container) {
            override fun bind() {
                view.findViewById<TextView>(R.id.tv_begin).text =
                    view.context.getString(R.string.mall_order_tips4)
                view.findViewById<TextView>(R.id.tv_begin).isEnabled = false
                // Unlike the other states, this one hides the coin group and shows the qtb_stock
                // button.
                view.findViewById<Group>(R.id.group_coins).visibility = View.GONE
                view.findViewById<QMUIRoundButton>(R.id.qtb_stock).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.tv_stock).visibility = View.VISIBLE
            }
        }

        /**
         * 专注币不足的兑换状态
         */
        class LessCoinsVirtualState(container: View) : OrderButtonState(container) {
            override fun bind() {
                view.findViewById<TextView>(R.id.tv_begin).isEnabled = false
                view.findViewById<TextView>(R.id.tv_begin).text =
                    view.context.getString(R.string.mall_less_coins)
                view.findViewById<Group>(R.id.group_coins).visibility = View.VISIBLE
            }
        }

        /**
         * 专注币足的兑换状态
         */
        class CoinsState(view: View) : OrderButtonState(view) {
            override fun bind() {
                view.findViewById<Group>(R.id.group_coins).visibility = View.VISIBLE
            }
        }

        /**
         * 课程兑换成功并且是线上课，可直接进入上课界面
         */
        class EnterCourseState(container: View) : OrderButtonState(container) {
            override fun bind() {
                view.findViewById<TextView>(R.id.tv_begin).text =
                    view.context.getString(R.string.mall_entry_course)
                // This is the only state that enables tv_begin.
                view.findViewById<TextView>(R.id.tv_begin).isEnabled = true
                view.findViewById<Group>(R.id.group_coins).visibility = View.VISIBLE
            }
        }
    }
}
