// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview) because it is not served here.
// A horizontal RecyclerView that snaps the nearest item to the centre, scales items through the
// transformer by their distance from the centre and reports each newly centred item.
package com.yarolegovich.discretescrollview

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer

class DiscreteScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    fun interface OnItemChangedListener<T : ViewHolder> {
        fun onCurrentItemChanged(viewHolder: T?, adapterPosition: Int)
    }

    private val listeners = mutableListOf<OnItemChangedListener<ViewHolder>>()
    private var transformer: DiscreteScrollItemTransformer? = null
    private var snapHelper: SnapHelper = PagerSnapHelper()
    private var transitionMillis = 150
    private var currentPosition = NO_POSITION

    init {
        // A plain horizontal LinearLayoutManager is set here, and a later setLayoutManager call
        // can replace it. DiscreteScrollView installs its own layout manager, throws when
        // setLayoutManager is called and also offers a vertical orientation.
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        clipToPadding = false
        snapHelper.attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = applyTransform()

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) notifyCenteredItem()
            }
        })
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Side padding of half the free width lets the first and last items reach the centre.
        getChildAt(0)?.let { child ->
            val side = ((width - child.width) / 2).coerceAtLeast(0)
            if (paddingLeft != side) post { setPadding(side, paddingTop, side, paddingBottom) }
        }
        applyTransform()
        notifyCenteredItem()
    }

    fun setOverScrollEnabled(overScrollEnabled: Boolean) {
        overScrollMode = if (overScrollEnabled) OVER_SCROLL_ALWAYS else OVER_SCROLL_NEVER
    }

    /** true: a fling slides across several items; false: one item per fling. */
    fun setSlideOnFling(result: Boolean) {
        snapHelper.attachToRecyclerView(null)
        snapHelper = if (result) LinearSnapHelper() else PagerSnapHelper()
        snapHelper.attachToRecyclerView(this)
    }

    fun setItemTransitionTimeMillis(millis: Int) {
        transitionMillis = millis
    }

    fun setItemTransformer(transformer: DiscreteScrollItemTransformer) {
        this.transformer = transformer
        applyTransform()
    }

    fun addOnItemChangedListener(onItemChangedListener: OnItemChangedListener<ViewHolder>) {
        listeners.add(onItemChangedListener)
    }

    override fun scrollToPosition(position: Int) {
        super.scrollToPosition(position)
        post { snapToCenter() }
    }

    override fun smoothScrollToPosition(position: Int) {
        val scroller = object : LinearSmoothScroller(context) {
            // Here transitionMillis is the time for a scroll of one screen width. For example, 150
            // ms over 1080 px gives about 0.14 ms per pixel. DiscreteScrollView applies that time
            // to a move of one item instead.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                transitionMillis.toFloat() / displayMetrics.widthPixels.coerceAtLeast(1)

            override fun calculateDxToMakeVisible(view: View, snapPreference: Int): Int {
                val lm = layoutManager ?: return 0
                val center = (lm.getDecoratedLeft(view) + lm.getDecoratedRight(view)) / 2
                return width / 2 - center
            }
        }
        scroller.targetPosition = position
        layoutManager?.startSmoothScroll(scroller)
    }

    private fun snapToCenter() {
        val lm = layoutManager ?: return
        val view = snapHelper.findSnapView(lm) ?: return
        val distance = snapHelper.calculateDistanceToFinalSnap(lm, view) ?: return
        if (distance[0] != 0 || distance[1] != 0) scrollBy(distance[0], distance[1])
        applyTransform()
        notifyCenteredItem()
    }

    private fun applyTransform() {
        val t = transformer ?: return
        val center = width / 2f
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childCenter = (child.left + child.right) / 2f
            // -1 .. 1: one item width to the left / right of the centre.
            val position = ((childCenter - center) / child.width.coerceAtLeast(1)).coerceIn(-1f, 1f)
            t.transformItem(child, position)
        }
    }

    private fun notifyCenteredItem() {
        val lm = layoutManager ?: return
        val view = snapHelper.findSnapView(lm) ?: return
        val holder = getChildViewHolder(view)
        val position = holder.adapterPosition
        if (position == NO_POSITION || position == currentPosition) return
        currentPosition = position
        listeners.forEach { it.onCurrentItemChanged(holder, position) }
    }
}
