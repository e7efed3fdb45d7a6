/*
 * Shows an attention score as text plus a state label, and sets an animation speed for the score's
 * band. updateAttention formats positive scores, then matches the score against the LOW, MEDIUM
 * and HIGH bands of AttentionLevel, falling back to a none case. currentAttentionLevel holds the
 * last band, so stopAnimation and the speed change run only when the band changes. updateState
 * shows caller text instead of a score and resets the band to none the same way the fallback does.
 */
package tech.velvivan.focusnow.homework.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.attention.AttentionLevel
import kotlinx.android.synthetic.main.focus_home_work_attention_animation_layout.view.*
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.utility.SpanUtils
import java.util.Locale

class AnimationSetView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        const val LEVEL_LOW = 1
        const val LEVEL_MEDIUM = 2
        const val LEVEL_HIGH = 3
        const val LEVEL_NONE = 4
    }

    /**
     * Starts at LEVEL_NONE, which matches the 0.5 speed set in init, so the first none result
     * changes nothing.
     */
    private var currentAttentionLevel = LEVEL_NONE

    init {
        inflate(context, R.layout.focus_home_work_attention_animation_layout, this)
        cycle_anm.setSpeed(0.5f)
    }

    fun updateAttention(attention: Double) {
        // Zero or negative scores skip the text and particle update but still go through band
        // matching below.
        if (0 < attention) {

            // Fixed locale so the value is always split at a '.'
            val attentionNumStr = String.format(Locale.US, "%.1f", attention)

            // For example, 72.46 formats to "72.5", point is 2, and the pieces "72" and ".5" are
            // appended separately.
            val point = attentionNumStr.indexOf(".")

            val spB = SpanUtils()
                    .append(attentionNumStr.substring(0, point))
                    .append(attentionNumStr.substring(point))
                    .setFontSize(30, true)
                    .create()

            tv_attention.setText(spB)
            tv_state.visibility = VISIBLE
            particle.showAttention(attention)
        }


        when {
            // Branch order decides ties: LOW excludes both ends, MEDIUM includes its min, and HIGH
            // includes both ends. The title is refreshed on every call, but an unchanged band
            // returns before the speed is touched.
            attention > AttentionLevel.LOW.min && attention < AttentionLevel.LOW.max -> {
                tv_state.text = resources.getString(AttentionLevel.LOW.titleRes)
                if (currentAttentionLevel == LEVEL_LOW) return
                stopAnimation()
                cycle_anm.speed = 0.5f
                currentAttentionLevel = LEVEL_LOW
            }
            attention >= AttentionLevel.MEDIUM.min && attention < AttentionLevel.MEDIUM.max -> {
                tv_state.text = resources.getString(AttentionLevel.MEDIUM.titleRes)
                if (currentAttentionLevel == LEVEL_MEDIUM) return
                stopAnimation()
                cycle_anm.speed = 0.75f
                currentAttentionLevel = LEVEL_MEDIUM
            }
            attention in AttentionLevel.HIGH.min..AttentionLevel.HIGH.max -> {
                tv_state.text = resources.getString(AttentionLevel.HIGH.titleRes)
                if (currentAttentionLevel == LEVEL_HIGH) return
                stopAnimation()
                cycle_anm.speed = 1f
                currentAttentionLevel = LEVEL_HIGH
            }
            else -> {
                tv_state.visibility = GONE
                tv_attention.text = "-"
                // Leaving LOW or staying in NONE keeps the 0.5 speed those states already use, so
                // only the level is recorded. Leaving MEDIUM or HIGH resets the speed.
                if (currentAttentionLevel == LEVEL_LOW || currentAttentionLevel == LEVEL_NONE) {
                    currentAttentionLevel = LEVEL_NONE
                    return
                }
                stopAnimation()
                cycle_anm.speed = 0.5f
                currentAttentionLevel = LEVEL_NONE
            }
        }
    }

    /**
     * Applies the same level reset as the fallback branch, but keeps the label visible with the
     * given text.
     */
    fun updateState(state: String) {
        tv_state.text = state
        tv_state.visibility = VISIBLE
        tv_attention.text = "-"
        if (currentAttentionLevel == LEVEL_LOW || currentAttentionLevel == LEVEL_NONE) {
            currentAttentionLevel = LEVEL_NONE
            return
        }
        stopAnimation()
        cycle_anm.speed = 0.5f
        currentAttentionLevel = LEVEL_NONE
    }

    private fun stopAnimation() {
    }

}
