/*
 * Supplies an effectively endless run of race-game background tiles inflated from one layout.
 * Position 0 always gets bg_2 with its element view visible. Any other position gets bg_1, unless
 * isAlternate has been set. In that case the next non-zero item to bind gets bg_3 and the flag is
 * cleared.
 */
package app.game.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.StyleRes
import androidx.recyclerview.widget.RecyclerView
import tech.velvivan.focusnow.R

class RaceBgAdapter(
    val context: Context,
    @StyleRes
    val styleRes: Int
) : RecyclerView.Adapter<RaceBgAdapter.ViewHolder>() {

    companion object {
        const val TAG : String = "RaceBgAdapter"
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val bgImage : ImageView
        val elementView : View
        init {
            // Both ids must exist in focus_game_race_bg_item, or the !! throws
            // NullPointerException when the holder is created.
            bgImage = itemView.findViewById<ImageView>(R.id.iv_bg_element)!!
            elementView = itemView.findViewById<View>(R.id.iv_element_2)!!
        }
    }

    /**
     * A one-shot flag set by callers. It is used up by whichever non-zero position RecyclerView
     * binds next, not by a fixed index; for example, if item 4 binds next, item 4 gets bg_3.
     */
    var isAlternate = false

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val bgImage = holder.bgImage
        val elementView = holder.elementView

        if (i == 0) {
            bgImage.setImageResource(R.drawable.focus_ic_race_game_bg_2)
            elementView.visibility = View.VISIBLE
        } else if (isAlternate) {
            // the alternate background is used for one item only
            isAlternate = false
            bgImage.setImageResource(R.drawable.focus_ic_race_game_bg_3)
            elementView.visibility = View.GONE
        } else {
            bgImage.setImageResource(R.drawable.focus_ic_race_game_bg_1)
            elementView.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RaceBgAdapter.ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.focus_game_race_bg_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // Int.MAX_VALUE items let the list scroll practically without end, and every position
        // after 0 follows the same rule.
        return Int.MAX_VALUE
    }
}
