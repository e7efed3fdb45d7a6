/*
 * Shows a horizontally scrolling row of numbered or labelled tabs over a dashed line, ending in a
 * small green dot, and keeps one tab highlighted at a time. setTabs rebuilds the row:
 * createTabView makes one TextView per entry, and the last tab is then highlighted without
 * notifying anyone. After layout, a posted step widens the dash line to cover the whole row. A
 * click, or setCurrentItem and focusToLastView which simulate one, reports the tab to the
 * ScrollListener first and then moves the highlight through setTabSelected, which tracks the
 * highlighted tab in currentSelectView.
 */
package tech.velvivan.focusnow.component

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.marginStart

import focus.app.dialog.ScrollListener
import app.util.ScreenUtils
import app.android.ui.dp

import kotlinx.android.synthetic.main.horizontor_indicator_layout.view.*

import app.log.LogUtil

import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R

class HorizontalIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Loaded from the application's assets each time a view is created; the numeric tabs use it.
     */
    private val typeface = Typeface.createFromAsset(
        FocusApp.AppContextHolder.instance().assets,
        "fonts/Teko.ttf"
    )
    /**
     * Holds the tab TextViews in index order, so position i is tab i; the trailing dot image is
     * not included.
     */
    private val tabArrayList = ArrayList<View>()
    private var currentSelectView: View? = null
    private var tabSelectedListener: ScrollListener? = null

    init {
        View.inflate(context, R.layout.horizontor_indicator_layout, this)
    }

    /**
     * The listener is told before the highlight moves, so it sees the old highlighted tab still in
     * place.
     */
    private fun onTabClick(v: View, index: Int, type: Int, view: TextView) {
        if (tabSelectedListener != null) {
            tabSelectedListener!!.onScrolled(index, type)
        }
        if (currentSelectView != null && currentSelectView != view) {
            setTabSelected(currentSelectView!!, false)
        }
        setTabSelected(view, true)
    }

    /**
     * Texts by type and position: tabs [1,0,0] give "previous report", "1", "2" because previous
     * is true, while [0,0,0] give "1", "2", "3"; TYPE_SIMPLE tabs take reportList[index] instead.
     */
    private fun createTabView(
        index: Int,
        type: Int,
        container: ViewGroup,
        previous: Boolean,
        reportList: List<String>? = null,
        bgResId: Int
    ) {
        val view = TextView(context)
        tabArrayList.add(view)

        when {
            type == TYPE_SIMPLE -> {
                view.text = reportList?.get(index)
                view.setPadding(12f.dp, 6f.dp, 12f.dp, 6f.dp)
            }

            index == 0 -> {
                view.text = when (type) {
                    1 -> context.getString(R.string.previous_report)
                    else -> (index + 1).toString()
                }
            }

            else -> {
                if (previous) {
                    view.text = index.toString()
                } else {
                    view.text = (index + 1).toString()
                }
            }
        }
        view.includeFontPadding = false
        // Stores the tab's position on the view.
        view.tag = index
        view.setTextColor(resources.getColor(R.color.colorProgressGreen))
        view.minWidth = ScreenUtils.dpToPx(context, 28f)
        view.minHeight = ScreenUtils.dpToPx(context, 28f)
        view.gravity = Gravity.CENTER
        view.setBackgroundResource(bgResId)


        view.setOnClickListener {
            onTabClick(
                it,
                index,
                type,
                view
            )
        }
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL
        // Every tab after the first sits 40dp after the one before it; the first tab has no start
        // margin.
        if (index != 0) {
            view.textSize = 18f
            view.typeface = typeface
            params.marginStart = ScreenUtils.dpToPx(context, 40f)
        } else {
            if (previous) {
                view.textSize = 12f
                view.setPadding(
                    ScreenUtils.dpToPx(context, 15f),
                    ScreenUtils.dpToPx(context, 6f),
                    ScreenUtils.dpToPx(context, 15f),
                    ScreenUtils.dpToPx(context, 6f)
                )
            } else {
                view.textSize = 18f
                view.typeface = typeface
            }
        }

        // Runs last, so TYPE_SIMPLE text stays at 12sp even where the branch above set 18sp.
        if (type == TYPE_SIMPLE) {
            view.textSize = 12f
        }
        container.addView(view, params)
    }

    /**
     * Deselecting leaves currentSelectView unchanged; only selecting reassigns it.
     */
    private fun setTabSelected(v: View, isSelected: Boolean) {
        var view = v
        view.isSelected = isSelected
        if (isSelected) {
            if (view is TextView) {
                view.setTextColor(Color.WHITE)
            }
            currentSelectView = view
        } else {
            if (view is TextView) {
                view.setTextColor(ContextCompat.getColor(context, R.color.colorProgressGreen))
            }
        }
    }

    fun setTabSelectedListener(listener: ScrollListener) {
        tabSelectedListener = listener
    }

    /**
     * previous is true only when the first entry is type 1. When a list is passed again, the tabs
     * that existed before are discarded.
     */
    fun setTabs(tabs: List<Int>, reportList: List<String>? = null, @DrawableRes bgResId: Int = R.drawable.bg_indicator_tab_selector) {
        container.removeAllViews()
        tabArrayList.clear()
        tabs.forEachIndexed { index, type ->
            createTabView(index, type, container, tabs[0] == 1, reportList, bgResId)
            if (index == tabs.size - 1) {
                // Only tabs have been added at this point, so the child index equals the tab
                // index.
                val view = container.getChildAt(index)
                // Uses setTabSelected directly rather than a click, so the listener is not called
                // for this initial highlight.
                setTabSelected(view, true)
            }
        }

        val view = ImageView(context)

        val params = LinearLayout.LayoutParams(
            ScreenUtils.dpToPx(context, 11f),
            ScreenUtils.dpToPx(context, 11f)
        )
        params.gravity = Gravity.CENTER_VERTICAL
        params.marginStart = ScreenUtils.dpToPx(context, 40f)
        view.run {
            setImageResource(R.drawable.focus_achievement_list_item_green_point_shape)
        }
        container.addView(view, params)
        // The dash line has to span at least the full measured width of all tabs
        post {
            val lp = dash_line.layoutParams
            val width = Math.max(
                scroll_view.width, (measureTabsWidth(container.childCount - 1) + 0.5).toInt()
            )
            lp.width = width
            dash_line.layoutParams = lp
            LogUtil.i("container width: " + scroll_view.width + " " + width)
        }
    }

    /**
     * Called only when this view is itself inflated from XML. By then the init block has already
     * inflated the inner layout, so dash_line can be resolved.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        dash_line.setDirection(1)
        dash_line.setColor(Color.parseColor("#979797"))
    }

    /**
     * Out-of-range indices are ignored. A valid index goes through onTabClick, so unlike setTabs
     * it also notifies the listener.
     */
    fun setCurrentItem(index: Int) {
        if (index >= 0 && index < tabArrayList.size) {
            tabArrayList[index].performClick()
        }
    }

    fun focusToLastView() {
        val size = tabArrayList.size
        if (size > 0) {
            tabArrayList[size - 1].performClick()
        }
    }

    /**
     * Registers a one-shot listener: it removes itself on the next layout change of scroll_view
     * and then scrolls fully right. Call it before the change that triggers the layout, such as
     * setTabs.
     */
    fun scrollToEnd() {
        val listener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                p0: View?,
                p1: Int,
                p2: Int,
                p3: Int,
                p4: Int,
                p5: Int,
                p6: Int,
                p7: Int,
                p8: Int
            ) {
                scroll_view.removeOnLayoutChangeListener(this)
                scroll_view.fullScroll(FOCUS_RIGHT)
            }
        }
        scroll_view.addOnLayoutChangeListener(listener)
    }

    /**
     * Sums the unconstrained measured widths and start margins of the children up to [index].
     */
    fun measureTabsWidth(index: Int): Float {
        val ch = container.childCount
        var w = 0f
        // A negative index gives 0, and an index past the last child counts every child. Each
        // child is measured with UNSPECIFIED in both directions, so the result is its natural size
        // regardless of the current layout.
        if (ch > 0) {
            for (i in 0 until ch) {
                if (i <= index) {
                    val view = container.getChildAt(i)
                    val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                    )
                    view.measure(widthMeasureSpec, widthMeasureSpec)
                    val width = view.measuredWidth
                    val margin = view.marginStart
                    Log.i(
                        "devlog",
                        "index$i---$width---$margin---${view.paddingStart}---${view.paddingEnd}"
                    )
                    w += (view.measuredWidth + view.marginStart)
                }
            }
        }
        return w
    }

    companion object {
        /**
         * The type value that marks a tab as a report label taken from reportList.
         */
        const val TYPE_SIMPLE = 2
    }

}
