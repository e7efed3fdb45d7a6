/*
 * Inflates a layout that holds a Lottie net animation and a FocusRadarChart. The radar data is
 * passed to the chart only after the net animation finishes. Each setDataSet call replays the net
 * once and first removes the previous call's listener.
 */
package tech.velvivan.focusnow.component

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.airbnb.lottie.LottieAnimationView
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.chart.FocusRadarChart

class FocusAnimationRadarChart @JvmOverloads constructor(context: Context,
                                                         attrs: AttributeSet? = null,
                                                         defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var netListener: Animator.AnimatorListener? = null

    init {
        inflate(context, R.layout.focus_animation_radar_layout, this)
    }


    fun setDataSet(dataSets: List<FocusRadarChart.RadarDataSet>?) {
        // A repeat count of zero plays the net a single time, so the end callback follows one run.
        findViewById<LottieAnimationView>(R.id.radar_anim_net).repeatCount = 0
        // Removing the earlier listener keeps a previous call from also pushing its older data set
        // into the chart when this run ends.
        netListener?.let { findViewById<LottieAnimationView>(R.id.radar_anim_net).removeAnimatorListener(it) }
        // The radar data is shown once the net animation has finished
        findViewById<LottieAnimationView>(R.id.radar_anim_net).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                findViewById<FocusRadarChart>(R.id.radar_data).setDataSet(dataSets)
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}

        }.also { netListener = it })
        findViewById<LottieAnimationView>(R.id.radar_anim_net).playAnimation()
    }
}
