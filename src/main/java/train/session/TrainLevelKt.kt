/*
 * Shades a FocusNavigationBar from transparent to opaque as currentAlpha approaches the bar's
 * measured height. Also copies a TrainItem's fields into a TrainLevel.
 */
package train.session

import android.graphics.drawable.ColorDrawable
import java.io.Serializable
import kotlin.math.roundToInt
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.train.model.TrainItem
import tech.velvivan.focusnow.train.model.TrainLevel
import tech.velvivan.focusnow.train.model.levelStr

fun applyNavBarAlpha(currentAlpha: Int, navBar: FocusNavigationBar) {
    val halfHeight = navBar.measuredHeight
    var background = navBar.background
    // A white ColorDrawable is installed when the bar has no background, so there is always a
    // drawable whose alpha can be set.
    if (background == null) {
        background = ColorDrawable(0xffffffff.toInt())
        navBar.background = background
    }

    if (currentAlpha >= halfHeight) {
        background.alpha = 255
        navBar.setCenterContentColor(0xff666666.toInt())
        navBar.setLeftButtonColorFilter(0xff666666.toInt())
        navBar.setRightButtonColorFilter(0xff666666.toInt())
    } else {
        // With a height of 200 and currentAlpha 50, p is 0.25, the alpha rounds to 64 and the gray
        // level to 191, giving 0xFFBFBFBF. At or above the height, the bar is fully opaque with
        // fixed 0xFF666666 content.
        val p = currentAlpha.toFloat() / halfHeight.toFloat()
        background.alpha = (p * 255).roundToInt()

        // Gray level fades from black towards white as the bar becomes transparent
        val color = (255 * (1f - p)).roundToInt().let {
            // The Long sum packs the gray level into the red, green and blue bytes, and toInt
            // keeps the ARGB bits.
            0xFF000000 + (it * 256 * 256) + (it * 256) + it
        }.toInt()
        navBar.setCenterContentColor(color)
        navBar.setLeftButtonColorFilter(color)
        navBar.setRightButtonColorFilter(color)
    }
}

/**
 * selectedStage becomes a String, and the result is typed only as Serializable.
 */
fun TrainItem.toLevel(): Serializable {
    return TrainLevel(
        stage = this.levelStr,
        totalDuration = this.totalDuration,
        totalTitle = this.name,
        selectedStage = this.selectedStage.toString(),
        scope = this.scope,
        intro = this.intro,
        totalStage = this.totalStage
    )
}
