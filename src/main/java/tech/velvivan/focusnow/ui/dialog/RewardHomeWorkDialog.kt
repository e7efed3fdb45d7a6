/*
 * Shows a training reward dialog: bindData writes the award and average attention score and hands
 * the reward container to a caller-supplied loader, while a light image rotates during attachment.
 * Its button is exposed as clickView for IReward, and no click handling is set here.
 */
package tech.velvivan.focusnow.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.reward.dialog.createRotationAnimator
import app.train.chain.formatOneDecimal
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.core.IReward
import tech.velvivan.focusnow.train.model.TrainResult

class RewardHomeWorkDialog(context: Context) : Dialog(context, R.style.DialogTheme), IReward {

    init {
        setContentView(R.layout.focus_dialog_train_homwork)
    }

    override val clickView: View
        get() = findViewById<Button>(R.id.btn_train_meditation)

    private val rotationAnimator by lazy {
        findViewById<ImageView>(R.id.iv_light_train).createRotationAnimator()
    }

    fun bindData(trainResult: TrainResult, loadAction: (ViewGroup) -> Unit) {
        // reward
        findViewById<TextView>(R.id.reward1_med).text = "+${trainResult.award}"
        findViewById<TextView>(R.id.tv_score).text = trainResult.avgAttention.formatOneDecimal
        findViewById<ConstraintLayout>(R.id.cs_reward).also {
            loadAction(it)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The animator is built once through createRotationAnimator; each attach starts it.
        rotationAnimator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling on detach pairs with the start on attach, so the animator stops once the
        // window is gone.
        rotationAnimator.cancel()
    }
}
