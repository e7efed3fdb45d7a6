/*
 * Builds and shows the app's reward dialogs: course rewards, login and welcome-back rewards,
 * first-use rewards, a growth trend and training results. The login-style helpers read the current
 * user from the Koin global context, return quietly when there is none, and all finish in
 * showReceiveRewardDialog. showTrainResultDialog picks a dialog class from the result's entity
 * type, routes clicks on its view to the caller, and logs a show event through
 * logTrainEntityShown. Avatar images load through Glide with one RequestOptions instance, shared
 * through requestOptionsLazy. Most helpers record EventTracker event 26 around showing their
 * dialog.
 */
package app.reward.dialog

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.qmuiteam.qmui.widget.QMUIRadiusImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

import org.koin.core.context.GlobalContext

import app.di.UserSession as UserInfoManager
import app.reward.analytics.trackAction
import app.domain.repository.UserRepository
import app.common2.AppConfig
import app.focus.attention.TrainTaskViewModel
import app.homework.viewmodel.HomeworkViewModel
import app.ui.effects.RewardDialog2
import app.util.EventTracker

import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.Division
import tech.velvivan.focusnow.data.entity.UserInfo
import tech.velvivan.focusnow.train.model.TrainResult
import tech.velvivan.focusnow.ui.dialog.FirstUseRewardDialog
import tech.velvivan.focusnow.ui.dialog.RewardDialog
import tech.velvivan.focusnow.ui.dialog.RewardHomeWorkDialog
import tech.velvivan.focusnow.ui.dialog.RewardMediAttenDialog
import tech.velvivan.focusnow.ui.dialog.RewardNeuralDialog
import tech.velvivan.focusnow.utility.SpanUtils

/**
 * AvatarRequestOptionsInit is a () -> RequestOptions, so lazy runs it once on the first value
 * access and every later avatar load reuses that instance.
 */
val requestOptionsLazy = lazy(AvatarRequestOptionsInit)

/**
 * Shows the course reward with amount and coin2 formatted into two coin strings, and returns the
 * dialog already showing.
 */
fun Context.showCourseReward(
    division: Division,
    title: String,
    amount: Int,
    coin2: Int,
    onBtnClick: (Dialog) -> Unit
): Dialog {
    val dialog = RewardDialog(this)
    dialog.bindRewardDialog(division)

    dialog.content(title)
    dialog.existStar(false)

    // String.format puts amount into the placeholder of reward_coin using the default locale, for
    // example 30 coins.
    val str1 = String.format(this.getString(R.string.reward_coin), amount)
    dialog.rewardStr1(str1)
    val str2 = String.format(this.getString(R.string.reward_done_coin), coin2)
    dialog.rewardStr2(str2)

    dialog.buttonStr(getString(R.string.check_report))
    dialog.onButtonClick(onBtnClick)
    // However the dialog closes, an Activity context is finished with it; any other context is
    // left alone.
    dialog.setOnDismissListener {
        if (this is Activity) {
            finish()
        }
    }
    // Tracking and show run inside apply, so the caller receives a dialog that is already visible.
    return dialog.apply {
        EventTracker.instance.track(26)
        show()
    }
}


/**
 * Returns without showing anything when the repository has no current user.
 */
suspend fun Context.dailyReward(amount: Int) {
    val userInfo = GlobalContext.get().get<UserRepository>(UserRepository::class, null, null)
        .getCurrentUserInfo() ?: return

    // TextUtils.concat keeps the spans, so the nickname's colouring survives in the joined
    // message.
    val message = TextUtils.concat(this.getString(R.string.welcome_back),
        SpannableString.valueOf(userInfo.nickname).also { spannableNickname ->
            if (spannableNickname.length > 4) {
                // Only nicknames longer than four characters are coloured, from index 4 to the
                // end, for example "Alexander" colours "ander"; the ARGB value 0xFF457CFD is
                // opaque.
                spannableNickname.setSpan(ForegroundColorSpan(0xFF457CFD.toInt()), 4, spannableNickname.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            }
        })
    showReceiveRewardDialog(message, amount, userInfo.division)
}

/**
 * Returns an unstarted Glide request for the session avatar with the shared options; callers must
 * call into() to load it.
 */
fun Context.loadAvatar(): RequestBuilder<Drawable> {
    return Glide.with(this).load(UserInfoManager.avatar)
        .apply(getRequestOptions())
}

fun getRequestOptions() = requestOptionsLazy.value


/**
 * Shared end point of dailyReward and showReward; unlike showCourseReward, it sets no click or
 * dismiss handler and leaves the dialog cancelable.
 */
fun Context.showReceiveRewardDialog(content: CharSequence, amount: Int, division: Division): Dialog {
    val dialog: Dialog = RewardDialog(this).apply {
        bindRewardDialog(division)
        content(content)
        existStar(false)
        val str1 = String.format(getString(R.string.reward_coin), amount)
        rewardStr1(str1)
        resetConin1Parms()

        buttonStr(getString(R.string.receive_reward))
        setCancelable(true)
    }
    return dialog.apply {
        EventTracker.instance.track(26)
        show()
    }
}


/**
 * Returns an animator that has not been started; ending at 359 rather than 360 keeps the last
 * frame from repeating the first as the loop restarts, and the linear interpolator makes each 8000
 * ms turn run at constant speed.
 */
fun View.createRotationAnimator() = ObjectAnimator.ofFloat(this, "rotation", 0f, 359f)
        .apply {
            repeatCount = ObjectAnimator.INFINITE
            duration = 8000
            interpolator = LinearInterpolator()
        }


fun Context.showIncreaseTrend(list: List<Double>) {
    val values = ArrayList<Pair<Int, Double>>()
    // The rates come newest first; the curve draws the newest three oldest first, for example
    // [0.7, 0.5, 0.4] becomes (0, 0.4), (1, 0.5), (2, 0.7).
    list.take(3).reversed().forEachIndexed { index, result -> values.add(Pair(index, result)) }

    // Fewer than three rates simply give fewer points, and an empty list passes an empty list; the
    // show event is logged only once the dialog actually appears.
    IncreaseRewardDialog(this, values).apply {
        setOnShowListener {
            trackAction("index_dialog_grow_training_show")
        }
    }.show()
}

fun Context.showFirstUseReward(amount: Int) {
    FirstUseRewardDialog(this).apply {
        // Overseas builds put the amount on its own line at size 25 above the coin label; other
        // builds run tip text, amount and label together at sizes 16, 18 and 16.
        this.findViewById<TextView>(R.id.tv_gold).text = if (AppConfig.isOverseas()) {
            SpanUtils()
                .append(amount.toString() + "\n").setFontSize(25, true)
                .append(this@showFirstUseReward.getString(R.string.focus_coins)).setFontSize(16, true)
                .create()
        } else {
            SpanUtils()
                .append(this@showFirstUseReward.getString(R.string.reward_first_register_tips1)).setFontSize(16, true).append(amount.toString()).setFontSize(18, true)
                .append(this@showFirstUseReward.getString(R.string.focus_coins)).setFontSize(16, true)
                .create()
        }
        setOnShowListener {
            trackAction("index_dialog_goldCoin_show")
        }
    }.show()

    // Unlike the other helpers, the tracking call here runs after show().
    EventTracker.instance.track(26)
}


suspend fun Context.showWelcomeBack(amount: Int) {
    // The user info is not used; the text is the welcome_back_hint resource, coloured from index 4
    // when it has more than four characters.
    showReward(amount) { userInfo ->
        SpannableString.valueOf(this.getString(R.string.welcome_back_hint)).also {
            if (it.length > 4) {
                it.setSpan(ForegroundColorSpan(0xFF457CFD.toInt()), 4, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
    }
}


/** The reward for the first sign-in of a day. */
suspend fun Context.showDailyReward(amount: Int) {
    showReward(amount) { this.getString(R.string.daily_login_reward_hint) }
}

/**
 * The mapper runs only when a current user exists, so a missing user shows nothing and raises no
 * error.
 */
suspend fun Context.showReward(amount: Int, mapper: (UserInfo) -> CharSequence) {
    (GlobalContext.get().get<UserRepository>(UserRepository::class, null, null).getCurrentUserInfo())?.also { userInfo ->
        showReceiveRewardDialog(mapper(userInfo), amount, userInfo.division)
    }
}

/**
 * Entity types 1 and 3 share one dialog class, 2 uses the neural dialog and 4 uses the homework
 * dialogs; any other type throws before anything is shown.
 */
@SuppressLint("SetTextI18n")
fun Context.showTrainResultDialog(viewModel: TrainTaskViewModel,
                                  trainResult: TrainResult,
                                  starCount: Int, trainProcessCoin: Int, trainDoneCoin: Int,
                                  autoDismiss: Boolean = false,
                                  onBtnClick: (Dialog) -> Unit): Dialog {

    val dialogAndViewHolder = when (trainResult.entityType) {
        1, 3 -> {
            RewardMediAttenDialog(this).apply {
                bindReward {
                    DivisionBinder.fillStars(this@showTrainResultDialog, findViewById<LinearLayout>(R.id.ll_media_star_container), 5, starCount)
                    // The shown total is process plus completion coins, for example 10 and 20 give
                    // "+30".
                    findViewById<TextView>(R.id.reward1_med_attention).text = "+${trainProcessCoin + trainDoneCoin}"
                    it.findViewById<TextView>(R.id.tv_nickname).text = UserInfoManager.nickname

                    loadAvatar().into(findViewById<QMUIRadiusImageView>(R.id.iv_trainavatar_media))


                }
                this.autoDismiss = autoDismiss
            }
        }
        2 -> {
            RewardNeuralDialog(this).apply {
                bindReward {
                    loadAvatar().into(it.findViewById<QMUIRadiusImageView>(R.id.iv_train_avatar))
                    DivisionBinder.fillStars(this@showTrainResultDialog, it.findViewById<LinearLayout>(R.id.ll_star_container), 5, starCount)
                    it.findViewById<TextView>(R.id.tv_reward_neural).text =
                            "+${trainProcessCoin + trainDoneCoin}"
                    it.findViewById<TextView>(R.id.tv_nickname).text = UserInfoManager.nickname
                }
            }
        }
        4 -> {
            // A pending homework report gets a dialog bound with a binder that does nothing;
            // otherwise the view model must be a HomeworkViewModel with non-null summary info, or
            // the cast or !! throws.
            if (viewModel.isHomeworkReportPending) {
                RewardHomeWorkDialog(this).apply {
                    bindData(trainResult, NoOpViewBinder)
                }
            } else {
                val summaryInfo = (viewModel as HomeworkViewModel).summaryInfo.getValue()!!
                val todayCompleted = summaryInfo.completedToday
                val consecutiveDays = summaryInfo.consequentDays
                // The day shown counts today on top of the streak, for example four consecutive
                // days shows day 5.
                val currentDay = consecutiveDays + 1
                // A completed day shows process plus completion coins; otherwise the result's own
                // award is shown.
                val currentCoin = if (todayCompleted) trainProcessCoin + trainDoneCoin else trainResult.award

                val status = if (!todayCompleted) {//未完成
                    1
                } else { //完成
                    2
                }

                RewardDialog2(this, status, currentDay).apply {
                    Log.i("RewardDialogHelper", "trainProcessCoin:$trainProcessCoin,trainDoneCoin$trainDoneCoin")

                    setRewardText("$currentCoin")

                    (findViewById<Button>(R.id.btn_add_up)
                        .background as GradientDrawable).setColor(Color.parseColor("#FF172B88"))

                    if (viewModel.isHomeworkReportPending) {
                        findViewById<View>(R.id.root).setBackgroundResource(R.drawable.bg_rounded_corner_top_green_15dp_radius_md)
                    }
                }
            }
        }
        else -> {
            throw IllegalArgumentException("unknown type ${trainResult.entityType}")
        }
    }

    // Each branch yields a Dialog that also exposes a view; clicking that view hands the dialog to
    // onBtnClick without dismissing it, and back presses cannot close it.
    return (dialogAndViewHolder as Dialog)
        .also { dialog ->
            dialogAndViewHolder.view.setOnClickListener {
                onBtnClick.invoke(dialog)
            }
            dialog.setCancelable(false)
        }.apply {
            EventTracker.instance.track(26)

            // The listener is set before show(), so the show event is logged on this first
            // display.
            setOnShowListener {
                logTrainEntityShown(this@showTrainResultDialog, trainResult.entityType)
            }
            show()
        }
}

/**
 * Maps entity types 1 to 4 to event names; any other type logs nothing.
 */
fun logTrainEntityShown(context: Context, type: Int) {
    val event = when (type) {
        1 -> "train_brainRelax_dialog_show"
        3 -> "train_dimension_dialog_show"
        4 -> "train_task_report_show"
        2 -> "train_nerve_dialog_show"
        else -> null
    }

    event?.also {
        context.trackAction(it)
    }
}
