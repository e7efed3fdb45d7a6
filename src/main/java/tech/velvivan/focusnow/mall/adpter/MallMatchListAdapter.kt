/*
 * Binds one goods tile in a phase's grid: the banner, a whole-number price with a coin suffix, the
 * name, a cover background, and a lock or unlock badge taken from the item's exchangeable and
 * exchanged flags. Clicks act only when the status is 1, which is open. A click checks the whole
 * list to see whether any goods in this phase are already exchanged, then either opens
 * FocusMallDetailActivity or shows a toast. For status 0 or 2 the tile is greyed out at the end
 * and the badge hidden, overriding what the flags set.
 */
package tech.velvivan.focusnow.mall.adpter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import app.common2.getString as getString2
import app.common2.setThrottledClick
import app.util.ScreenUtils
import app.android.ui.showToast
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.makeramen.roundedimageview.RoundedImageView
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.GoodsInfo
import tech.velvivan.focusnow.mall.activity.FocusMallDetailActivity
import tech.velvivan.focusnow.utility.SpanUtils

class MallMatchListAdapter(val status: Int, private val activityPhaseId: Int) : BaseQuickAdapter<GoodsInfo, BaseViewHolder>(R.layout.focus_mall_item) {

    /**
     * Cover backgrounds: first for exchangeable goods, second for goods that cannot be exchanged.
     */
    private val bgSelector = R.drawable.focus_bg_round_white_corner_20dp_shape to R.drawable.bg_black_corner_20

    /**
     * Badge icons: first marks an exchanged item, second an item that is neither exchangeable nor
     * exchanged.
     */
    private val iconState = R.drawable.ic_mall_honor_unlocked to R.drawable.ic_mall_honor_locked

    override fun convert(helper: BaseViewHolder?, item: GoodsInfo?) {
        if (null == helper || null == item || null == mContext) {
            return
        }
        val container = helper.getView<View>(R.id.cs_item)
        Glide.with(mContext).load(item.banner).into(container.findViewById<RoundedImageView>(R.id.iv_mall_list_product))
        val price = item.price.toInt()
        val priceText = SpanUtils()
                .append(price.toString())
                .setFontSizePx(ScreenUtils.sp(mContext, 18.0f))
                .append(getString2(R.string.focus_coins))
                .setFontSizePx(ScreenUtils.sp(mContext, 12.0f))
                .create()
        container.findViewById<TextView>(R.id.tv_mall_list_price).text = priceText
        //unexchange
        if (!item.exchangeable) {
            container.findViewById<View>(R.id.view_cover).setBackgroundResource(bgSelector.second)
        } else {
            container.findViewById<View>(R.id.view_cover).setBackgroundResource(bgSelector.first)
        }
        container.findViewById<TextView>(R.id.tv_mall_list_item).text = item.name
        // The badge is hidden first because tiles are recycled; otherwise an icon from an earlier
        // item could stay visible.
        container.findViewById<ImageView>(R.id.iv_mall_honor_unlocked).visibility = View.GONE
        if (item.exchanged) {
            container.findViewById<ImageView>(R.id.iv_mall_honor_unlocked).visibility = View.VISIBLE
            container.findViewById<ImageView>(R.id.iv_mall_honor_unlocked).setImageResource(iconState.first)
        }
        if (!item.exchangeable && !item.exchanged) {
            container.findViewById<ImageView>(R.id.iv_mall_honor_unlocked).visibility = View.VISIBLE
            container.findViewById<ImageView>(R.id.iv_mall_honor_unlocked).setImageResource(iconState.second)
        }
        container.setThrottledClick(action = {
            if (status == 1) {
                // Each branch checks the whole list. While nothing is exchanged yet, an
                // exchangeable item opens the detail page and any other item shows tips4. Once one
                // item is exchanged, every tap shows tips3. For example, if A is exchanged,
                // tapping an exchangeable B gives tips3 instead of opening it.
                if (!(data.any { it.exchanged }) && (item.exchangeable && !item.exchanged)) {
                    val intent = Intent(mContext, FocusMallDetailActivity::class.java)
                    intent.putExtras(bundleOf("GOODS_ID" to item.id, "ACTIVITYPHASEID" to activityPhaseId))
                    mContext.startActivity(intent)
                } else if (!(data.any { it.exchanged }) && (!item.exchangeable && !item.exchanged)) {
                    mContext.applicationContext.showToast(mContext.getString(R.string.mall_charge_tips4))
                } else if (data.any { it.exchanged } || item.exchangeable) {
                    mContext.applicationContext.showToast(mContext.getString(R.string.mall_charge_tips3))
                }
            }

        })
        // Applied after the flag-based styling so it overrides the cover and badge for locked and
        // finished phases; in those states the click handler above does nothing.
        if (status == 2 || status == 0) {
            container.findViewById<View>(R.id.view_cover).setBackgroundResource(R.drawable.focus_bg_round_gray_corner_20dp_shape)
            container.findViewById<TextView>(R.id.tv_mall_list_item).setTextColor(ContextCompat.getColor(mContext, R.color.focusTextCommonGray))
            container.findViewById<TextView>(R.id.tv_mall_list_price).setTextColor(ContextCompat.getColor(mContext, R.color.focusTextCommonGray))
            container.findViewById<ImageView>(R.id.iv_mall_honor_unlocked).visibility = View.GONE
        }
    }
}
