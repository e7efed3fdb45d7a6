/*
 * Card dialog announcing an unlocked land element. The layout is set in init, so setElement can
 * find its views. setElement fills the message, title and intro from the element and loads its
 * intro image with Glide.
 */
package tech.velvivan.focusnow.planet.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import app.android.ui.dp2px
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.UnLockLandElement
import app.media.glide.GlideCircleBorderTransform
import app.common2.AppConfig.isChineseLanguage

class PlanetElementDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    init {
        setContentView(R.layout.dialog_planet_element_card)
    }

    @SuppressLint("SetTextI18n")
    fun setElement(item: UnLockLandElement) {
        // The image is center-cropped and then given a 5dp white circular border. DATA caching
        // keeps the downloaded source on disk rather than the transformed result.
        val options = RequestOptions()
            .centerCrop()
            .transform(GlideCircleBorderTransform(context.dp2px(5f).toFloat(), Color.WHITE))
            .diskCacheStrategy(DiskCacheStrategy.DATA)
        findViewById<TextView>(R.id.tv_des).text =
            (context.getString(R.string.congratulation_unlock) + if (isChineseLanguage()) "" else " ") + item.name
        Glide.with(context).load(item.introImage).apply(options).into(findViewById<ImageView>(R.id.iv_ima_title))

        findViewById<TextView>(R.id.tv_topic).text = item.name
        findViewById<TextView>(R.id.tv_intro).text = item.intro
    }
}
