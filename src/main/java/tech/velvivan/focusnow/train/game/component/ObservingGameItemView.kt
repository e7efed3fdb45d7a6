/*
 * Draws a small grid of tinted icons, three per row, and reports a press anywhere on it as one
 * click. setupView stores a ViewProperty, then installs a non-scrolling layout manager, a spacing
 * decoration and a new adapter. It must run before layout, because the adapter reads the lateinit
 * property. Touches are intercepted at grid level and passed to the listener on ACTION_DOWN.
 */
package tech.velvivan.focusnow.train.game.component

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.train.game.GameProviders
import app.event.ui.SpacingItemDecoration
import app.android.ui.dp
import tech.velvivan.focusnow.ui.widget.OOOGameLayoutManager

class ObservingGameItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) :
    RecyclerView(context, attrs, defStyle) {

    private lateinit var viewProperty: ViewProperty

    interface OnClickListener {
        fun onClick(v: ObservingGameItemView)
    }


    inner class ObservingGameItemVH(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ObservingGameItemAdapter : Adapter<ObservingGameItemVH>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ObservingGameItemVH {
            val imageView = ImageView(context)
            imageView.setImageResource(viewProperty.imageResource)
            imageView.setColorFilter(viewProperty.color)
            // Each cell is a fixed 27dp square, tinted with the property's color filter.
            imageView.layoutParams = RecyclerView.LayoutParams(27f.dp, 27f.dp)
            return ObservingGameItemVH(imageView)
        }

        // The half layout shows two rows, the full one three
        override fun getItemCount() :Int {
            return if (viewProperty.pattern == GameProviders.PatternKind.HALF.value) 6 else 9
        }



        override fun onBindViewHolder(holder: ObservingGameItemVH, position: Int) {
            // Positions missing from the pattern become INVISIBLE, not GONE, so they keep their
            // slot; pattern [0, 4] shows only the first and fifth cells.
            if (!viewProperty.pattern.contains(position)) {
                holder.itemView.visibility = View.INVISIBLE
            }
        }
    }

    private var cListener: OnClickListener? = null

    class ViewProperty(
        val pattern: ArrayList<Int>,
        val imageResource: Int,
        val color: Int
    )

    init {
        isClickable = false
        isPressed = false
        isEnabled = false
    }

    // Child cells never receive touches; the grid reacts as a whole
    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        if (e!!.action == MotionEvent.ACTION_DOWN) {
            cListener?.onClick(this)
        }
        // Returning false on ACTION_DOWN declines the gesture, so its later events are not
        // delivered here and the listener fires once per press.
        return false
    }

    fun setOnClickListener(clickListener: OnClickListener) {
        cListener = clickListener
    }

    fun setupView(property: ViewProperty) {
        this.viewProperty = property
        layoutManager = OOOGameLayoutManager(context, 3).apply {
            orientation = RecyclerView.VERTICAL
            setScrollEnabled(false)
        }
        val adapter = ObservingGameItemAdapter()
        // Removing the previous decoration first stops spacing from stacking when setupView runs
        // again.
        if (itemDecorationCount > 0) removeItemDecorationAt(0)
        addItemDecoration(
            SpacingItemDecoration(
                spacing = 2.5f.dp,
                spanCount = 3,
                itemCount = adapter.itemCount
            )
        )
        this.adapter = adapter
    }
}
