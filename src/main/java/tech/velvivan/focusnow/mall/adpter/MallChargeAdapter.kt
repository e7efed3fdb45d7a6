/*
 * Fills each order history row from an OrderItem: the order number, the formatted creation time,
 * and the banner, whole-number price with a coin suffix and name of the order's first entry. The
 * index given at construction is fixed for the adapter and picks one of two status labels for
 * every row. A tap on a row opens FocusMallChanedDetailActivity with that order and the same
 * index.
 */
package tech.velvivan.focusnow.mall.adpter

import android.content.Intent
import android.view.View
import androidx.core.os.bundleOf
import app.common2.getString as getString2
import app.common2.setThrottledClick
import app.media.glide.GlideProvider
import app.util.ScreenUtils
import app.util.TimeFormatter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.makeramen.roundedimageview.RoundedImageView
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.Items
import tech.velvivan.focusnow.data.entity.OrderItem
import tech.velvivan.focusnow.mall.activity.FocusMallChanedDetailActivity
import tech.velvivan.focusnow.utility.SpanUtils

class MallChargeAdapter(private val index: Int?) : BaseQuickAdapter<OrderItem, BaseViewHolder>(R.layout.focus_mall_shopping_his_item) {
    override fun convert(helper: BaseViewHolder?, item: OrderItem?) {
        // If the context, the row or the order is null, nothing is bound, so a recycled view keeps
        // whatever it last showed.
        if (mContext != null && item != null && helper != null) {
            helper.setText(R.id.tv_order_number, mContext.getString(R.string.mall_order_number, item.sn ?: ""))
            helper.setText(R.id.tv_his_time, TimeFormatter.format(item.createdAt, TimeFormatter.pattern))
            val ivProduct = helper.getView<RoundedImageView>(R.id.iv_product_his)
            // Only the first entry of the order's items is shown, so the list must hold at least
            // one entry.
            val items = item.items[0]
            val price = items.skuPrice.toInt()
            val priceText = SpanUtils()
                    .append(price.toString())
                    .setFontSizePx(ScreenUtils.sp(mContext, 18.0f))
                    .append(getString2(R.string.focus_coins))
                    .setFontSizePx(ScreenUtils.sp(mContext, 12.0f))
                    .create()
            GlideProvider.with(mContext).load(items.skuBanner).into(ivProduct)
            helper.setText(R.id.tv_mall_his_coins, priceText)
            helper.setText(R.id.tv_order_name, items.skuName)
            val status: String
            // Index 0 selects tips1; null or any other value, such as 1, selects tips2.
            status = if (index == null || index != 0) {
                mContext.getString(R.string.mall_charge_tips2)
            } else {
                mContext.getString(R.string.mall_charge_tips1)
            }
            helper.setText(R.id.tv_order_state, mContext.getString(R.string.mall_order_status, status))
            val ll = helper.getView<View>(R.id.root_view)
            // bundleOf can store the order only if OrderItem is a type a Bundle accepts, such as
            // Parcelable or Serializable; otherwise it throws when the row is tapped.
            ll.setThrottledClick(action = {
                val intent = Intent(mContext, FocusMallChanedDetailActivity::class.java)
                intent.putExtras(bundleOf("orderItem" to item, "SHOPPING_INDEX" to index))
                mContext.startActivity(intent)
            })
        }
    }
}
