/*
 * Shows a fixed grid of nine tiles and reports taps, throttled per item. Each tile is an
 * ObservingGameItemView set up from viewProperties, with a hidden wrong-mark image stacked on top
 * of it. onCreateViewHolder builds that stack in code, and ViewHolder takes the game view back out
 * as child 0. onBindViewHolder configures the view and swaps in a new click subscription. All
 * subscriptions live in one shared CompositeDisposable. Because getItemCount is fixed at 9,
 * viewProperties needs at least nine entries, or binding throws IndexOutOfBoundsException.
 */
package app.game.adapter

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.android.ui.DensityUtils
import app.android.ui.addTo
import com.jakewharton.rxbinding2.view.RxView.clicks
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.game.component.ObservingGameItemView

class OddOneOutGameAdapter(
    var context: Context,
    var viewProperties: List<ObservingGameItemView.ViewProperty>
) : RecyclerView.Adapter<OddOneOutGameAdapter.ViewHolder>() {

    companion object {
        const val TAG: String = "OddOneOutGameAdapter"
    }

    /**
     * Relies on the addView order in onCreateViewHolder: the game view is child 0 and the
     * wrong-mark image is child 1. Reordering those calls would make this cast fail.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {
        val gameItemView: ObservingGameItemView
        /**
         * The holder's live click subscription, kept so the next bind can remove it from the
         * shared composite.
         */
        var clickDisposable: Disposable? = null

        init {
            val rootView = itemView as FrameLayout
            gameItemView = rootView.getChildAt(0) as ObservingGameItemView
        }
    }

    interface OnGameItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    var gameItemClickListener: OnGameItemClickListener? = null
    /**
     * Holds at most one click subscription per bound holder, because each bind removes the one it
     * replaces.
     */
    private val disposables = CompositeDisposable()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.gameItemView.setupView(viewProperties[position])
        // Each bind replaces the holder's previous subscription; all are cleared when the adapter
        // is detached. throttleFirst
        // ignores further taps on the same item for one second after the first.
        holder.clickDisposable?.let { disposables.remove(it) }
        clicks(holder.itemView)
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                Log.i(TAG, "holder.itemView onclick")
                gameItemClickListener?.let {
                    // The position sent to the listener is the one captured when this holder was
                    // bound.
                    it.onItemClick(holder.itemView, position)
                }
            }
            .also { holder.clickDisposable = it }
            .addTo(disposables)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // clear() disposes the subscriptions but leaves the composite usable, so a reattached
        // adapter can add new ones when it binds again.
        disposables.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): OddOneOutGameAdapter.ViewHolder {
        val itemFrameLayout = FrameLayout(context).apply {
            // Each cell is 91dp square with 9dp margins on every side, so it takes up 109dp along
            // each axis.
            val params = ViewGroup.MarginLayoutParams(DensityUtils.dp2px(91f), DensityUtils.dp2px(91f))
            val margin = DensityUtils.dp2px(9f)
            params.setMargins(margin, margin, margin, margin)
            layoutParams = params
        }

        val viewWidth = DensityUtils.dp2px(91f)
        // The game view matches the cell's 91dp width, wraps its height and is centred in the
        // frame.
        val gameView = ObservingGameItemView(context).apply {
            layoutParams = FrameLayout.LayoutParams(viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        }

        // Added after the game view, so when shown this centred 45dp mark draws on top of it. It
        // starts GONE, and this adapter never changes that.
        val wrongView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(DensityUtils.dp2px(45f), DensityUtils.dp2px(45f)).apply {
                gravity = Gravity.CENTER
            }
            setImageResource(R.drawable.focus_ic_wrong)
            visibility = View.GONE
        }

        itemFrameLayout.addView(gameView)
        itemFrameLayout.addView(wrongView)
        return ViewHolder(itemFrameLayout)
    }

    fun setOnGameItemClickListener(listener: OnGameItemClickListener) {
        gameItemClickListener = listener
    }

    override fun getItemCount(): Int {
        return 9
    }
}
