package tech.velvivan.focusnow.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.reward.dialog.createRotationAnimator
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.core.IReward

/**
 * Result popup of a neural-feedback training; clickView hands its button to IReward users.
 */
class RewardNeuralDialog(context: Context) : Dialog(context, R.style.DialogTheme), IReward {

    /** One animator, so detach cancels the one attach started. */
    private val rotation by lazy { findViewById<ImageView>(R.id.iv_light_neural).createRotationAnimator() }

    init {
        setContentView(R.layout.focus_dialog_train_neural)
    }

    override val clickView: View
        get() = findViewById<Button>(R.id.btn_neural)

    /** The caller fills the cs_reward container (avatar, stars, coins, nickname) through loadAction. */
    fun bindReward(loadAction: (ViewGroup) -> Unit) {
        loadAction(findViewById<ConstraintLayout>(R.id.cs_reward))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        rotation.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        rotation.cancel()
    }
}
