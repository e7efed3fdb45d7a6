/*
 * Shows a list of integers as fixed-size text tiles in a RecyclerView and reports which position
 * was tapped. onCreateViewHolder builds each TextView in code, with no inflated layout.
 * onBindViewHolder writes the number and adds a click handler that forwards to itemClickListener.
 * Callers set that listener through setOnGameItemClickListener or the public property. The adapter
 * reads data on every count and bind, and sends no change notifications on its own.
 */
package app.game.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.android.ui.DensityUtils
import tech.velvivan.focusnow.R

class GameNumberAdapter(
    var context: Context,
    var data: ArrayList<Int>
) : RecyclerView.Adapter<GameNumberAdapter.ViewHolder>() {
    /**
     * Holds no fields of its own; the bound TextView is reached by casting itemView.
     */
    class ViewHolder(itemView: TextView) : RecyclerView.ViewHolder(itemView) {
    }

    interface OnGameItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    var itemClickListener: OnGameItemClickListener? = null

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {

        val textView = holder.itemView as TextView
        textView.text = "${data.get(i)}"
        // The listener is looked up when the tap happens, so a listener set after binding still
        // gets the tap; if none is set, the tap is ignored.
        textView.setOnClickListener {
            itemClickListener?.let {
                it.onItemClick(holder.itemView, i)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): GameNumberAdapter.ViewHolder {
        val textView = TextView(context).apply {
            // Setting width and height on the TextView fixes it at 60dp square, even though its
            // layout params say WRAP_CONTENT.
            width = DensityUtils.dp2px(60f)
            height = DensityUtils.dp2px(60f)
            gravity = Gravity.CENTER
            textSize = 25f
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // A 0.5dp margin on each side leaves a 1dp gap between neighbouring tiles.
            val margin = DensityUtils.dp2px(0.5f)
            params.setMargins(margin, margin, margin, margin)

            this.layoutParams = params
            setBackground(ContextCompat.getDrawable(context, R.drawable.focus_divided_game_item_default))
            setTextColor(ContextCompat.getColor(context, R.color.focus_divided_game))
        }
        return ViewHolder(textView)
    }

    fun setOnGameItemClickListener(listener: OnGameItemClickListener) {
        itemClickListener = listener
    }
}
