/*
 * Shows a reward dialog with a star row, a "+coins" label, looping Lottie scenes and a rotating
 * light image, all inside one inflated layout. The layout is set in the constructor, so setData,
 * setTreeRes and onBtnClick can be called before the dialog is shown. The rotationAnimator field
 * is shared by the window callbacks: attaching starts a new animator, and detaching cancels and
 * drops it.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.tree

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.reward.analytics.trackAction
import app.common2.playLoop
import app.reward.dialog.DivisionBinder
import app.reward.dialog.createRotationAnimator
import app.android.ui.DensityUtils
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import tech.velvivan.focusnow.R
import kotlin.math.roundToInt

class RewardGrowthOfTreeDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    /**
     * Non-null only between attach and detach, so a dismissed dialog keeps no running animator.
     */
    private var rotationAnimator: Animator? = null

    init {
        setContentView(R.layout.dialog_reward_growth_of_tree)
    }

    /**
     * Each call replaces the button's listener, and the analytics event is sent before the
     * caller's action runs.
     */
    fun onBtnClick(action: () -> Unit) {
        findViewById<Button>(R.id.btn_neural).setOnClickListener {
            context.trackAction("fn2.5_index_dialog_grow_training")
            action()
        }
    }

    @SuppressLint("SetTextI18n")
    fun setData(starNum: Int, totalCoin: Int) {
        val containerLL = findViewById<LinearLayout>(R.id.ll_star_container)
        DivisionBinder.fillStars(context, containerLL, 5, starNum)

        val tvRewardCoinCount: TextView = findViewById(R.id.tv_reward_neural)
        tvRewardCoinCount.text = "+$totalCoin"
    }

    fun setTreeRes(treeComposition: LottieComposition, assetFolder: String?, bgColor: Int = 0xff4dc591.toInt()) {
        val topBg = findViewById<View>(R.id.top_bg)
        val gd = GradientDrawable()
        val p = DensityUtils.dpToPxF(context, 15f)
        // GradientDrawable takes x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top two corners get 15dp.
        gd.cornerRadii = floatArrayOf(p, p, p, p, 0f, 0f, 0f, 0f)
        // A single empty state set matches every view state, so bgColor is used whatever state the
        // view is in.
        gd.setColor(ColorStateList(arrayOf(intArrayOf()), intArrayOf(bgColor)))
        topBg.background = gd

        val wateringCar = findViewById<LottieAnimationView>(R.id.watering_car)
        wateringCar.playLoop(96, 120)

        val glass = findViewById<LottieAnimationView>(R.id.glass)
        glass.playLoop(26, 50)

        val tree = findViewById<LottieAnimationView>(R.id.tree)
        tree.imageAssetsFolder = assetFolder
        tree.setComposition(treeComposition)

        var treeWidth = DensityUtils.dpToPxInt(context, 78f)
        // The tree width is fixed, and the height follows the composition's aspect ratio. At
        // density 2, the width is 156px, so 100x300 bounds give 468px. That is more than 312, so
        // the width becomes 117, the height 351 and translationX -19.5.
        var treeHeight = (treeWidth.toFloat() / treeComposition.bounds.width() * treeComposition.bounds.height()).roundToInt()
        // Very tall trees are shrunk to three quarters and shifted left by half the width they lose
        if (treeHeight > treeWidth * 2) {
            val scaledWidth = (treeWidth * 3f / 4f).roundToInt()
            tree.translationX = -(treeWidth - scaledWidth) / 2f
            treeHeight = (treeHeight * 3f / 4f).roundToInt()
            treeWidth = scaledWidth
        }
        tree.layoutParams.width = treeWidth
        tree.layoutParams.height = treeHeight
        tree.playLoop(76, 125)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val ivLightNeural = findViewById<ImageView>(R.id.iv_light_neural)
        val animator = ivLightNeural.createRotationAnimator()
        rotationAnimator = animator
        animator.start()
    }

    /**
     * Clears the field after cancelling, so the next attach starts from a new animator.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        rotationAnimator?.cancel()
        rotationAnimator = null
    }
}
