/*
 * Renders one card per PhaseGoodsList: a two-part styled title built from the phase, then a nested
 * two-column grid of that phase's goods. The status passed in (locked, open or finished) applies
 * to every card. It is handed unchanged, with the phase id, to a MallMatchListAdapter that is
 * built anew on each bind and uses the same 0, 1 and 2 values to choose its styling and click
 * behaviour.
 */
package tech.velvivan.focusnow.mall.adpter

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common2.getString as getString2
import app.mall.list.GridSpacingDecoration
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.PhaseGoodsList
import tech.velvivan.focusnow.utility.SpanUtils

class MallHonorListAdapter(val status: Int) : BaseQuickAdapter<PhaseGoodsList, BaseViewHolder>(R.layout.focus_mall_honor_item) {
    /**
     * Both colours are resolved once from the application context when the adapter is created, not
     * on each bind.
     */
    private val colorWhite = ContextCompat.getColor(FocusApp.getContext(), R.color.white)
    private val colorDeepGreen = ContextCompat.getColor(FocusApp.getContext(), R.color.colorDeepGreen)
    override fun convert(helper: BaseViewHolder?, item: PhaseGoodsList?) {
        if (helper != null && mContext != null && item != null) {
            val ll = helper.getView<View>(R.id.ll_container_honor)
            // Only the first card uses the tips9 label; every later card uses tips10.
            val counts = if (helper.adapterPosition == 0) {
                getString2(R.string.mall_home_tips9)
            } else {
                getString2(R.string.mall_home_tips10)
            }
            // Locked and open draw the brief in deep green and finished draws it white; any status
            // outside 0 to 2 leaves the title empty.
            val tvTitle = if (status == STATUS_LOCKED || status == STATUS_OPEN) {
                SpanUtils()
                        .append(mContext.getString(R.string.mall_home_tips4, counts, item.phases.title))
                        .setFontSize(18, true)
                        .setForegroundColor(colorWhite)
                        .appendLine()
                        .append(item.phases.brief)
                        .setFontSize(12, true)
                        .setForegroundColor(colorDeepGreen)
                        .create()
            } else if(status == STATUS_FINISHED){
                SpanUtils()
                        .append(mContext.getString(R.string.mall_home_tips4, counts, item.phases.title))
                        .setFontSize(18, true)
                        .setForegroundColor(colorWhite)
                        .appendLine()
                        .append(item.phases.brief)
                        .setFontSize(12, true)
                        .setForegroundColor(colorWhite)
                        .create()
            }else {
                ""
            }
            ll.findViewById<TextView>(R.id.tv_title).text = tvTitle
            if (status == STATUS_FINISHED) {
                // Other states keep the title background set by the layout.
                ll.findViewById<TextView>(R.id.tv_title).setBackgroundResource(android.R.color.transparent)
            }
            val rv = ll.findViewById<RecyclerView>(R.id.rv_mall_honor)
            rv.layoutManager = GridLayoutManager(mContext, 2)
            // The nested RecyclerView is reused when the row is recycled, so the spacing
            // decoration is added only if none is present; without this check each bind would
            // stack another gap.
            if (rv.itemDecorationCount == 0) rv.addItemDecoration(GridSpacingDecoration())
            // A fresh child adapter replaces the old one on every bind, so goods from a previous
            // phase never remain in a recycled grid.
            val goodsInfoAdapter = MallMatchListAdapter(status, item.phases.id)
            goodsInfoAdapter.addData(item.goods)
            rv.adapter = goodsInfoAdapter
        }
    }

    companion object {
        const val STATUS_LOCKED = 0
        const val STATUS_OPEN = 1
        const val STATUS_FINISHED = 2
    }
}
