/*
 * Shows each mall goods item as a card: a banner image, a price line and a name, plus an unlocked
 * badge for goods already exchanged. convert runs once per bound row and rewrites every view it
 * touches, including a fresh click handler. A tap opens the goods detail screen, passing the
 * item's id as an extra.
 */
package tech.velvivan.focusnow.mall.adpter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.makeramen.roundedimageview.RoundedImageView

import com.bumptech.glide.Glide

import app.common2.getString as getString2
import app.common2.setThrottledClick
import app.util.ScreenUtils

import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.GoodsDetails
import tech.velvivan.focusnow.mall.activity.FocusMallDetailActivity
import tech.velvivan.focusnow.utility.SpanUtils

class MallMoreChargeListAdapter : BaseQuickAdapter<GoodsDetails, BaseViewHolder>(R.layout.focus_mall_more_charge_item) {

    override fun convert(helper: BaseViewHolder?, item: GoodsDetails?) {
        // The base adapter passes nullable arguments, so a missing holder or item leaves the row
        // as it is.
        if (helper == null || item == null) return
        // Without a context, neither Glide nor the sp conversions can run, so the row is skipped.
        val context = mContext ?: return
        val view = helper.getView<View>(R.id.cs_item)
        Glide.with(context).load(item.banner).into(view.findViewById<RoundedImageView>(R.id.iv_mall_list_product))
        // The price number is drawn at 18sp and the coin label after it at 12sp, both in one span
        // string.
        view.findViewById<TextView>(R.id.tv_mall_list_price).text = SpanUtils()
                .append(item.price.toString())
                .setFontSize(ScreenUtils.sp(context, 18f))
                .append(getString2(R.string.focus_coins))
                .setFontSize(ScreenUtils.sp(context, 12f))
                .create()

        // The listener is set again on every bind, so a recycled row opens the item it now shows.
        view.setThrottledClick {
            // 奖品小店显示物品详情
            val intent = Intent(mContext, FocusMallDetailActivity::class.java)
            // The detail screen gets the id under the key "GOODS_ID".
            intent.putExtras(bundleOf("GOODS_ID" to item.id))
            mContext.startActivity(intent)
        }

        // Exchanged goods get the price and the unlocked badge made visible; other items have the
        // badge hidden.
        if (item.exchanged) {
            view.findViewById<TextView>(R.id.tv_mall_list_price).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.iv_mall_honor_unlocked).visibility = View.VISIBLE
        } else {
            // Rows are recycled, so the badge is hidden here explicitly; otherwise a row reused
            // from an exchanged item would keep it.
            view.findViewById<ImageView>(R.id.iv_mall_honor_unlocked).visibility = View.GONE
        }
        view.findViewById<TextView>(R.id.tv_mall_list_item).text = item.name
    }
}
