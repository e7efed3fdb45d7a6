/*
 * Shows a list of UnLockLandElement items as cards. Each holder finds its image and two text views
 * once. Binding fills in the name and intro text and loads introImage through Glide. The image is
 * cropped, given a white circle border, and shows a default drawable while loading or on error.
 */
package app.planet.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import app.android.ui.dp2px
import app.media.glide.GlideCircleBorderTransform

import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.UnLockLandElement

class PlanetElementAdapter(val context: Context, val data: List<UnLockLandElement>) :
    RecyclerView.Adapter<PlanetElementAdapter.ElementViewHolder>() {

    inner class ElementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.iv_ima_title)
        val titleView: TextView = itemView.findViewById(R.id.tv_topic)
        val introView: TextView = itemView.findViewById(R.id.tv_intro)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ElementViewHolder, position: Int) {
        val element = data[position]
        // DATA disk caching keeps the fetched source data, so the crop and border are applied
        // again on each load instead of being cached.
        val requestOptions = RequestOptions()
            .centerCrop()
            .error(R.drawable.focus_ic_planet_element_default)
            .placeholder(R.drawable.focus_ic_planet_element_default)
            .transform(GlideCircleBorderTransform(context.dp2px(5.0f).toFloat(), Color.WHITE))
            .diskCacheStrategy(DiskCacheStrategy.DATA)
        // Calling into on a recycled holder's ImageView replaces its earlier request, so a reused
        // card does not keep the previous element's image.
        Glide.with(context).load(element.introImage).apply(requestOptions).into(holder.imageView)
        holder.titleView.text = element.name
        holder.introView.text = element.intro
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElementViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.focus_planet_element_card, parent, false)
        // With exactly one element the card spans the parent's width; otherwise it keeps the
        // layout's own size. The check runs only when a holder is created.
        if (data.size == 1) {
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        return ElementViewHolder(view)
    }

}
