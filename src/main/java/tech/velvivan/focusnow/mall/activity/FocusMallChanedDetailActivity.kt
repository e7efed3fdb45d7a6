/*
 * Shows the details of an exchanged mall order. The OrderItem parcel from the intent supplies the
 * first item's image, name, unit price, total, quantity, and the order number and creation time.
 * SHOPPING_INDEX only chooses the header picture. onCreate must set the layout before initView and
 * bindItemViews, because both look up views by id.
 */
package tech.velvivan.focusnow.mall.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.makeramen.roundedimageview.RoundedImageView
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import app.media.glide.GlideProvider
import tech.velvivan.focusnow.data.entity.OrderItem
import app.util.TimeFormatter
import tech.velvivan.focusnow.utility.SpanUtils

class FocusMallChanedDetailActivity : BaseActivity() {
    /**
     * Read lazily on first access; the !! throws if the intent carries no orderItem extra.
     */
    private val orderItem: OrderItem by lazy { intent.getParcelableExtra<OrderItem>(EXTRA_ORDER_ITEM)!! }
    /**
     * Defaults to -1 when absent, which initView treats like any nonzero index.
     */
    private val index by lazy { intent.getIntExtra("SHOPPING_INDEX", -1) }

    @SuppressLint("SetTextI18n")
    private fun bindItemViews() {
        // Only the first entry of items is shown; an empty list throws IndexOutOfBoundsException
        // here.
        val firstItem = orderItem.items[0]
        GlideProvider.with(this)
            .load(firstItem.skuBanner)
            .into(findViewById<RoundedImageView>(R.id.iv_round_detail))
        // Below, price and total pass through toInt(), which drops any fraction, so a fractional
        // total such as 37.5 would show as 37.
        findViewById<AppCompatTextView>(R.id.tv_name).text = firstItem.skuName
        // 顶部的商品信息
        findViewById<AppCompatTextView>(R.id.tv_total_coins).text =
            SpanUtils().append(firstItem.skuPrice.toInt().toString())
                .setFontSize(18, true)
                .append(resources.getString(R.string.focus_train_report_tip4))
                .setFontSize(14, true)
                .create()
        // 总共支出
        findViewById<AppCompatTextView>(R.id.tv_total_num).text =
            "${(firstItem.skuQuantity * firstItem.skuPrice).toInt()}专注币"
//        订单号
        findViewById<TextView>(R.id.tv_order_num).text = resources.getString(
            R.string.mall_order_number,
            "     " + orderItem.sn
        )
        //订单时间
        val formatDateTime =
            TimeFormatter.format(orderItem.createdAt, TimeFormatter.DEFAULT_PATTERN)
        // Both the order number and the time get five leading spaces before being formatted into
        // their string resources.
        findViewById<TextView>(R.id.tv_order_time).text = resources.getString(
            R.string.mall_order_created_time,
            "     " + formatDateTime
        )
        findViewById<AppCompatTextView>(R.id.tv_sku_number).apply {
            // The quantity badge is hidden for a single item, but its text is still set on the
            // next line.
            this.isVisible = firstItem.skuQuantity > 1
        }
        findViewById<AppCompatTextView>(R.id.tv_sku_number).text = "x${firstItem.skuQuantity}"
    }

    private fun initView() {
        // Index 0 selects bg_focus_course_exchanged_detail; every other value, including the
        // default -1, selects the entity background.
        findViewById<AppCompatImageView>(R.id.iv_exchanged).setImageResource(
            if (index == 0)
                R.drawable.bg_focus_course_exchanged_detail
            else
                R.drawable.bg_focus_mall_entity_exchanged_detail
        )
        // The title and back arrow are tinted white, and tapping back finishes the activity.
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            this.setCenterContentWithColor(
                getString(R.string.mall_order_tips13),
                ContextCompat.getColor(this@FocusMallChanedDetailActivity, R.color.white)
            )
            this.setLeftButtonColorFilter(
                ContextCompat.getColor(
                    this.context,
                    R.color.white
                )
            )
            this.setLeftButtonOnClickListener(View.OnClickListener {
                finish()
            })

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_focus_mall_chaned_detail)
        initView()
        bindItemViews()
    }

    companion object {
        const val EXTRA_ORDER_ITEM = "orderItem"
    }
}
