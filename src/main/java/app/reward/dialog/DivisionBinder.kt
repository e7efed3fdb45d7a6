/*
 * Binds a Division to views in two forms: a rebuilt row of star icons with a title, or a progress
 * bar with the user's nickname. Both load the division icon through Glide over a default avatar
 * placeholder. bindRewardDialog finds the reward dialog's views and hands them to the progress
 * form, and DivisionBinder forwards to the Context extensions for callers that pass the context as
 * an argument.
 */
package app.reward.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.android.ui.DensityUtils
import app.di.UserSession
import app.media.glide.GlideProvider
import app.train.chain.divisionIndex
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.CustomProgressBar
import tech.velvivan.focusnow.data.entity.Division
import tech.velvivan.focusnow.ui.dialog.RewardDialog

@SuppressLint("SetTextI18n")
fun Context.bindDivision(
    view: ViewGroup,
    tvDivision: TextView,
    ivDivision: ImageView,
    division: Division
) {
    fillStars(view, division.maxStars, division.stars)
    tvDivision.text = "${division.name}${division.label}"
    GlideProvider.with(this).load(division.icon)
            .placeholder(R.drawable.focus_default_division_avatar)
            .into(ivDivision)
}

fun Context.bindDivisionProgress(
    progress: CustomProgressBar,
    tvDivision: TextView,
    ivDivision: ImageView,
    division: Division
) {
    // Multiplying by 1f makes this a floating-point division, so 3 of 5 stars gives 0.6 instead of
    // the integer 0.
    progress.setProgress(
        division.stars * 1f / division.maxStars,
        divisionIndex(division.name)
    )
    // Unlike bindDivision, the text here is the signed-in user's nickname, not the division name.
    tvDivision.text = UserSession.instance.nickname
    GlideProvider.with(this).load(division.icon)
            .placeholder(R.drawable.focus_default_division_avatar)
            .into(ivDivision)
}

fun RewardDialog.bindRewardDialog(division: Division) {
    val context = this.context
    val progress = findViewById<CustomProgressBar>(R.id.pb_level)
    val tvDivision = findViewById<TextView>(R.id.tv_division)
    val ivDivision = findViewById<ImageView>(R.id.iv)
    context.bindDivisionProgress(progress, tvDivision, ivDivision, division)
}

private fun createStarView(context: Context, index: Int, checked: Boolean): View {
    return ImageView(context).apply {
        // Every star after the first gets 14dp of start padding to space the row, while the other
        // paddings are kept.
        if (index != 0) {
            setPaddingRelative(
                DensityUtils.dp(context, 14f),
                paddingTop,
                paddingEnd,
                paddingBottom
            )
        }
        setImageResource(R.drawable.focus_star)
        // Filled and empty stars use the same drawable and differ only in their selected state.
        isSelected = checked
    }
}

fun Context.fillStars(
    view: ViewGroup,
    stars: Int,
    filledStars: Int
) {
    // Old stars are removed first, so binding again replaces the row instead of adding to it.
    view.removeAllViews()
    // With stars = 5 and filledStars = 2, indices 0 and 1 are selected and 2 to 4 are not; stars
    // of zero or less leaves the row empty.
    for (index in 0 until stars) {
        view.addView(createStarView(this, index, index < filledStars))
    }
}

/** The binders above in the form other screens call them: DivisionBinder.fillStars(context, ...). */
object DivisionBinder {
    fun fillStars(context: Context, view: ViewGroup, stars: Int, filledStars: Int) =
        context.fillStars(view, stars, filledStars)

    fun bindDivision(context: Context, view: ViewGroup, tvDivision: TextView, ivDivision: ImageView, division: Division) =
        context.bindDivision(view, tvDivision, ivDivision, division)
}
