/*
 * Shows a reward dialog whose reward area is filled by a caller-supplied loader and whose star,
 * nickname and avatar views are filled from a Division through DivisionBinder. A light image
 * rotates between window attach and detach, and the button is exposed as clickView for IReward.
 */
package tech.velvivan.focusnow.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.reward.dialog.DivisionBinder
import app.reward.dialog.createRotationAnimator
import com.qmuiteam.qmui.widget.QMUIRadiusImageView
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.core.IReward
import tech.velvivan.focusnow.data.entity.Division

class RewardMediAttenDialog(context: Context) : Dialog(context, R.style.DialogTheme), IReward {
    var autoDismiss = false

    private val lightAnimator by lazy {
        findViewById<ImageView>(R.id.iv_light_train).createRotationAnimator()
    }

    init {
        setContentView(R.layout.focus_dialog_train_mediatten)
        autoDismiss = true
    }

    override val clickView: View
        get() = findViewById<Button>(R.id.btn_meditation)


    /**
     * The loader receives the cs_reward ConstraintLayout and decides what goes into it.
     */
    fun bindReward(loadAction: (ViewGroup) -> Unit) {
        findViewById<ConstraintLayout>(R.id.cs_reward).also {
            loadAction(it)
        }
    }

    /**
     * Declared as a member extension, so it is callable only where this dialog is a dispatch
     * receiver, such as inside this class or with(dialog); it passes the star container, nickname
     * text and avatar views to DivisionBinder.
     */
    fun RewardMediAttenDialog.division(division: Division) {
        DivisionBinder.bindDivision(context,
            findViewById<LinearLayout>(R.id.ll_media_star_container),
            findViewById<TextView>(R.id.tv_nickname),
            findViewById<QMUIRadiusImageView>(R.id.iv_trainavatar_media), division)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lightAnimator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lightAnimator.cancel()
    }


}
