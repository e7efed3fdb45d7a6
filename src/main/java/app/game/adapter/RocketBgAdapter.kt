/*
 * Provides an endless sequence of rocket-game backgrounds that cycles through five drawables. The
 * constructor picks the junior set or the regular set based on payMember and loads it once. Each
 * bind shows drawables[i % 5], so the images repeat every five positions. The same Drawable
 * objects are set on every ImageView that shows them; no per-view copies are made.
 */
package app.game.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import tech.velvivan.focusnow.R

class RocketBgAdapter(
    val context: Context,
    payMember: Boolean
) : RecyclerView.Adapter<RocketBgAdapter.BgViewHolder>() {

    /**
     * Filled once in init with five entries in either branch, listed from 5th down to 1th.
     * Position 0 shows 5th, position 4 shows 1th, and position 5 shows 5th again.
     */
    private var drawables: ArrayList<Drawable>

    inner class BgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bgImage: ImageView

        init {
            // The layout must contain iv_bg_element, or the !! throws when the holder is created.
            bgImage = itemView.findViewById<ImageView>(R.id.iv_bg_element)!!
        }
    }

    init {
        // Each !! throws if getDrawable returns null for that resource.
        drawables = if (!payMember) {
            arrayListOf(
                context.getDrawable(R.drawable.focus_rocket_game_junior_5th)!!,
                context.getDrawable(R.drawable.focus_rocket_game_junior_4th)!!,
                context.getDrawable(R.drawable.focus_rocket_game_junior_3th)!!,
                context.getDrawable(R.drawable.focus_rocket_game_junior_2th)!!,
                context.getDrawable(R.drawable.focus_rocket_game_junior_1th)!!
            )
        } else {
            arrayListOf(
                context.getDrawable(R.drawable.focus_rocket_game_5th)!!,
                context.getDrawable(R.drawable.focus_rocket_game_4th)!!,
                context.getDrawable(R.drawable.focus_rocket_game_3th)!!,
                context.getDrawable(R.drawable.focus_rocket_game_2th)!!,
                context.getDrawable(R.drawable.focus_rocket_game_1th)!!
            )
        }
    }

    override fun onBindViewHolder(holder: RocketBgAdapter.BgViewHolder, i: Int) {
        val bgImage: ImageView = holder.bgImage
        // For example, i = 7 gives 7 % 5 = 2, which shows the third entry, the 3th drawable.
        bgImage.setImageDrawable(drawables[i % drawables.size])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        i: Int
    ): RocketBgAdapter.BgViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.focus_game_rocket_bg_item, parent, false)
        return BgViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // Int.MAX_VALUE items make the sequence practically endless, and the modulo keeps every
        // index within the five drawables.
        return Int.MAX_VALUE
    }

}
