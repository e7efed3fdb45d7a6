/*
 * Builds, on each call, an AnimatorSet that moves the cl_card and cycle views of an
 * UnlockAnimalDialog toward a point set by screen size and shrinks both to nothing over 760 ms.
 * The class is itself a () -> AnimatorSet, so the dialog passes it to lazy as the initializer, and
 * the set is built on first access. The card fades out while the cycle fades in along the same
 * path.
 */
package tech.velvivan.focusnow.ui.dialog

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import androidx.constraintlayout.widget.ConstraintLayout

import app.util.ScreenUtils
import app.android.ui.DensityUtils
import tech.velvivan.focusnow.R

class CardShrinkAnimation(private val context: Context, private val dialog: UnlockAnimalDialog) : () -> AnimatorSet {
    override fun invoke(): AnimatorSet {
        val radiusOffset = ScreenUtils.getScreenWidth(context) / 2f
        val verticalOffset = ScreenUtils.getScreenHeight(context) / 2f
        // With a 1080 px wide screen, radiusOffset is 540 and leftMargin is 864, so translationX
        // ends at 324 and a view centred on screen ends with its centre at four fifths of the
        // width.
        val leftMargin = ScreenUtils.getScreenWidth(context) / 5 * 4f
        // translationY ends at targetSize - verticalOffset, which on a 1920 px tall screen is
        // targetSize - 960 and puts a centred view's centre targetSize pixels below the top.
        val targetSize = DensityUtils.dp2px(77f)
        val cardShrink = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(dialog.findViewById<ConstraintLayout>(R.id.cl_card),
                    "translationY",
                    0f,
                    targetSize - verticalOffset).apply {
                    duration = 760
                    // Vertical motion decelerates while horizontal motion is linear, so the path
                    // curves.
                    interpolator = DecelerateInterpolator(2f)
                },
                ObjectAnimator.ofFloat(dialog.findViewById<ConstraintLayout>(R.id.cl_card),
                    "translationX",
                    0f,
                    - radiusOffset + leftMargin).apply {
                    duration = 760
                    interpolator = LinearInterpolator()
                },
                ObjectAnimator.ofFloat(dialog.findViewById<ConstraintLayout>(R.id.cl_card),
                    "scaleX",
                    1.1f,
                    0f).apply {
                    // Scale starts at 1.1 to match where the dialog's textAnimation leaves the
                    // card, so there is no jump.
                    duration = 760
                    interpolator = AccelerateDecelerateInterpolator()
                },
                ObjectAnimator.ofFloat(dialog.findViewById<ConstraintLayout>(R.id.cl_card),
                    "scaleY",
                    1.1f,
                    0f).apply {
                    duration = 760
                    interpolator = AccelerateDecelerateInterpolator()
                },
                ObjectAnimator.ofFloat(dialog.findViewById<ConstraintLayout>(R.id.cl_card),
                    "alpha",
                    1f,
                    0f).apply {
                    duration = 760
                    interpolator = DecelerateInterpolator()
                },
                ObjectAnimator.ofFloat(dialog.findViewById<View>(R.id.cycle),
                    "translationY",
                    0f,
                    targetSize - verticalOffset).apply {
                    // The cycle gets the card's translation and scale values so both move as one.
                    duration = 760
                    interpolator = DecelerateInterpolator(2f)
                },
                ObjectAnimator.ofFloat(dialog.findViewById<View>(R.id.cycle),
                    "translationX",
                    0f,
                    - radiusOffset + leftMargin).apply {
                    duration = 760
                    interpolator = LinearInterpolator()
                },
                ObjectAnimator.ofFloat(dialog.findViewById<View>(R.id.cycle),
                    "scaleY",
                    1.1f,
                    0f).apply {
                    duration = 760
                    interpolator = AccelerateDecelerateInterpolator()
                },
                ObjectAnimator.ofFloat(dialog.findViewById<View>(R.id.cycle),
                    "scaleX",
                    1.1f,
                    0f).apply {
                    duration = 760
                    interpolator = AccelerateDecelerateInterpolator()
                },
                ObjectAnimator.ofFloat(dialog.findViewById<View>(R.id.cycle),
                    "alpha",
                    0f,
                    1f).apply {
                    // The cycle is fully opaque at 600 ms, before its 760 ms move and shrink end.
                    duration = 600
                    interpolator = DecelerateInterpolator()
                }

            )
        }
        return cardShrink
    }


}
