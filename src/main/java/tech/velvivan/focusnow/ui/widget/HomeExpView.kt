/*
 * Home-screen banner that lazily inflates a ViewStub layout and fills it from a DateEvent.
 * showView shows the event description and builds an eight-column grid with eight items, positions
 * 0..7, that mark reward days reached according to dateEvent.stage. Tapping the banner or any item
 * logs the same buryPoint event and opens FocusExperienceFindTreasureActivity.
 */
package tech.velvivan.focusnow.ui.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.player.buryPoint
import app.event.ui.getEventDescription
import app.recycler.ItemAdapter
import app.recycler.ItemViewHolder
import app.recycler.setItemClickListener
import timber.log.Timber
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.DateEvent
import tech.velvivan.focusnow.invite.activity.FocusExperienceFindTreasureActivity

class HomeExpView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Holds the view the stub inflated into; null until the first showView call.
     */
    private var lazyView: View? = null

    init {
        // Inflates the layout holding the stub vb_entry, and attaches it to this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.layout_viewstub_home_exp, this)
    }

    private fun onBannerClick(thiz: HomeExpView, it: View) {
        buryPoint("home-7Converbanner")
        thiz.context.startActivity(
            Intent(
                thiz.context,
                FocusExperienceFindTreasureActivity::class.java
            )
        )
    }

    fun showView(dateEvent: DateEvent) {
        // A ViewStub can be inflated only once and leaves the hierarchy afterwards, so later calls
        // skip this and reuse the inflated content.
        if (lazyView == null) {
            val vb = findViewById<ViewStub>(R.id.vb_entry)
            lazyView = vb.inflate()
        }
        // Replaces any earlier listener, so repeated showView calls keep only one.
        setOnClickListener { onBannerClick(this, it) }

        findViewById<TextView>(R.id.tv_remain_time).text = dateEvent.getEventDescription()

        // Eight columns for the eight submitted items give a single row.
        findViewById<RecyclerView>(R.id.rv_exp_entry_home).layoutManager =
            GridLayoutManager(context, 8)
        // A new adapter is built on each call, so the bind lambda always reads the latest
        // dateEvent.
        findViewById<RecyclerView>(R.id.rv_exp_entry_home).adapter =
            ItemAdapter<Int>(R.layout.focus_home_exp_item, onBind = { itemVH: ItemViewHolder<Int>, pos: Int ->
                Timber.d("Pos:$pos")
                itemVH.containerView?.findViewById<TextView>(R.id.tv_day)!!.text =
                    if (pos == 0) "1小时" else "${pos}天"
                if (pos == 0 && dateEvent.stage == 3) {
                    itemVH.containerView?.findViewById<ImageView>(R.id.iv_day)!!
                        .setImageResource(R.drawable.ic_reward_get)
                    itemVH.containerView?.findViewById<LinearLayout>(R.id.ll_root_view)!!
                        .isSelected = true
                    itemVH.containerView?.findViewById<TextView>(R.id.tv_day)!!.isSelected = true
                } else if (dateEvent.stage in 4..10) {
                    // Positions 0 through stage minus 3 count as reached; for example stage 5
                    // selects positions 0, 1 and 2, and stage 10 selects all eight.
                    if (dateEvent.stage - 3 >= pos) {
                        itemVH.containerView?.findViewById<TextView>(R.id.tv_day)!!.isSelected =
                            true
                        itemVH.containerView?.findViewById<LinearLayout>(R.id.ll_root_view)!!
                            .isSelected = true
                        itemVH.containerView?.findViewById<ImageView>(R.id.iv_day)!!
                            .setImageResource(R.drawable.ic_reward_get)
                    } else {
                        itemVH.containerView?.findViewById<TextView>(R.id.tv_day)!!.isSelected =
                            false
                        itemVH.containerView?.findViewById<LinearLayout>(R.id.ll_root_view)!!
                            .isSelected = false
                        // Among the unreached positions, the last one (7) gets ic_unreached_gift
                        // and the others get ic_reached_gift.
                        if (pos != 7)
                            itemVH.containerView?.findViewById<ImageView>(R.id.iv_day)!!
                                .setImageResource(R.drawable.ic_reached_gift)
                        else {
                            itemVH.containerView?.findViewById<ImageView>(R.id.iv_day)!!
                                .setImageResource(R.drawable.ic_unreached_gift)
                        }
                    }
                }
            }).setOnCreate { itemVH: ItemViewHolder<Int>, pos: Int ->
                // Tapping an item opens the same page as the banner
                itemVH.setItemClickListener(itemVH.containerView) {
                    buryPoint("home-7Converbanner")
                    context.startActivity(
                        Intent(
                            context,
                            FocusExperienceFindTreasureActivity::class.java
                        )
                    )
                }
            }.apply {
                // Positions double as the values; the bind lambda reads only pos.
                submitList((0..7).toList())
            }
    }
}
