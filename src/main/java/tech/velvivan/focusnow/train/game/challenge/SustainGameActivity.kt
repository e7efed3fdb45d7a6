/*
 * Runs a timed card-answering game: after a countdown the view model starts, and its streams drive
 * the screen. Each new image is set on an under-card while the top card swings away, then the top
 * card resets to show that image. Yes/No taps go to the view model, which emits correct or wrong
 * results shown as a brief icon with sound. Points above zero play a reward animation, and the
 * Done session state uploads a report. While a task is running, leaving the screen posts a
 * notification and returning cancels it.
 */
package tech.velvivan.focusnow.train.game.challenge

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.github.florent37.viewanimator.ViewAnimator
import com.github.florent37.viewanimator.ViewAnimator.animate
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.focus_challenge_sustain_game.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.android.ui.screenHeight
import app.android.ui.screenWidth
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.common2.AppConfig.isChineseLanguage as isShowRuleTips
import tech.velvivan.focusnow.component.FocusNavigationBar
import app.focus.attention.HeadbandSession
import app.focus.attention.isTaskStarted
import app.focus.attention.createRewardAnimatorForTip
import app.focus.attention.bindHeadbandGuide as observeTip
import app.focus.attention.uploadReport
import app.train.game.SustainGameViewModel
import app.notification.NotificationData
import tech.velvivan.focusnow.core.util.interpolator.EasingInterpolator
import tech.velvivan.focusnow.core.util.interpolator.EasingType
import app.util.EventTracker
import tech.velvivan.rxlife.subscribeObservable

class SustainGameActivity : FocusBaseGameActivity() {

    companion object {

        const val TAG = "SustainGame"

    }

    private val whiteColor by lazy {
        ContextCompat.getColor(applicationContext, R.color.white)
    }
    /**
     * Default length in milliseconds of each card swing.
     */
    private val animateDuration = 600L  //动画时间

    /**
     * Toggled by the nav bar's right button. When false, no result or reward sounds play.
     */
    private var musicEnable = true

    /**
     * Holds only the answerStream subscription, which is made directly rather than through
     * subscribeObservable, so onDestroy clears it.
     */
    private val compositeDisposable by lazy {
        CompositeDisposable()
    }

    private val rotationInterpolator: EasingInterpolator by lazy {
        EasingInterpolator(EasingType.QUINT_IN_OUT)
    }

    private val mViewModel: SustainGameViewModel by viewModel()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("AttentionTask", "SustainGame created")
        setContentView(R.layout.focus_challenge_sustain_game)

        tv_guide.text = resources.getString(R.string.challenge_sustain_game_rule_tips)
        // The rule tip only shows when isShowRuleTips() returns true, and it is hidden again after
        // 8 seconds in either case.
        tv_guide.visibility = if (isShowRuleTips()) View.VISIBLE else View.GONE
        tv_guide.postDelayed({
            tv_guide.visibility = View.GONE
        }, 8000)
        mViewModel.timeText.observable().subscribeObservable(this) {
            nav_bar.setCenterContent(it)
        }
        mViewModel.rewardCount.observable().subscribeObservable(this) {
            qm_score.text = resources.getString(R.string.focus_challenge_score) + it
        }
        mViewModel.points.observable().subscribeObservable(this) {
            qm_coin.text = it.toString()
            if (it > 0) {
                showReward()
            }
        }
        mViewModel.onStateChange().subscribeObservable(this) {
            if (it == HeadbandSession.SessionState.Done) {
                uploadReport(lifecycleScope, mViewModel)
            }
        }
        mViewModel.imageStream.subscribeObservable(this) {
            iv_item_mock.setImageResource(it)
            animateCard()
        }
        // The answer result drives showAnswer, which updates the view model's counters, so each
        // emitted answer counts once.
        compositeDisposable.add(mViewModel.answerStream.subscribe {
            showAnswer(it)
        })
        // The view model starts only after the countdown in fl_count finishes, so streams and
        // answers stay idle until then.
        showCountDown(fl_count) {
            mViewModel.start()
        }
        mViewModel.observeTip(this, this, tv_tip)
        setNav()
        // Both card layers start on the same image, so the first swing reveals no mismatch.
        iv_item.setImageResource(mViewModel.getCurrentImage())
        iv_item_mock.setImageResource(mViewModel.getCurrentImage())
        btn_yes.setOnClickListener {
            // Taps are ignored while a result icon is still visible or the view model disallows
            // answers, which blocks double answers per card.
            if (iv_result.visibility == View.VISIBLE || !mViewModel.answerable) {
                return@setOnClickListener
            }
            // Yes submits shuffled as the answer and No submits its negation, so the view model
            // judges the answer against the same flag.
            mViewModel.answer(mViewModel.shuffled)
        }
        btn_no.setOnClickListener {
            if (iv_result.visibility == View.VISIBLE || !mViewModel.answerable) {
                return@setOnClickListener
            }
            mViewModel.answer(!mViewModel.shuffled)
        }
    }

    override fun onBackPressed() {
        onBack(mViewModel)
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        super.onDestroy()
        compositeDisposable.clear()
    }

    override fun onPause() {
        super.onPause()
        // Only a started task posts the notification on pause. onResume cancels it under the same
        // condition.
        if (mViewModel.isTaskStarted) {
            val data = NotificationData(
                SustainGameActivity::class.java,
                getString(R.string.focus_alternate_game_score_tips1),
                "",
                0L,
                false
            )
            FocusApp.instance.sendNotification(data)
        }
    }

    override fun onResume() {
        super.onResume()
        if (mViewModel.isTaskStarted) {
            FocusApp.instance.cancelNotification()
        }
    }

    /**
     * Built lazily on the first reward, after the layout is set, so ll_reward and tv_tip exist by
     * then.
     */
    private val rewardRotateAnimator: ViewAnimator by lazy {
        val reward = ll_reward
        createRewardAnimatorForTip(
            reward,
            tv_tip
        )
    }

    private fun setMusicEnable(enable: Boolean) {
        musicEnable = enable
        if (enable) {
            EventTracker.setVolume(1.0f)
            nav_bar.replaceRightButtonDrawable(R.drawable.focus_ic_music)
        } else {
            EventTracker.setVolume(0.0f)
            nav_bar.replaceRightButtonDrawable(R.drawable.focus_ic_music_closed)
        }
    }

    /**
     * Rotates card_view about a pivot at screen-bottom height and horizontal centre to -51 degrees
     * (-58 + 7), so the card sweeps off to the left. Buttons are unclickable during the swing. On
     * stop, rotation and translation reset to 0 and iv_item takes the current image, matching the
     * under-card set just before.
     */
    private fun animateCard(duration: Long = animateDuration, delayTime: Long = 0L): ViewAnimator {
        return animate(card_view).onStart {
            Log.i(TAG, "animator on start")
            btn_yes.isClickable = false
            btn_no.isClickable = false
        }.onStop {
            Log.i(TAG, "animator on stop")
            card_view.translationX = 0f
            card_view.rotation = 0f
            btn_yes.isClickable = true
            btn_no.isClickable = true
            iv_item.setImageResource(mViewModel.getCurrentImage())
        }.pivotY(screenHeight().toFloat()).pivotX(screenWidth() / 2.0f).rotation(-58.0f + 7.0f).duration(
            duration
        ).interpolator(rotationInterpolator).startDelay(delayTime).start()
    }

    override fun onBackPressed2() {}

    private fun setNav() {
        nav_bar.run {
            setRightButtonImgMode()
            setRightButtonVisibility(View.VISIBLE)
            setRightButtonColorFilter(whiteColor)
            replaceRightButton(R.drawable.focus_ic_music) { setMusicEnable(!musicEnable) }
            replaceLeftButton(R.drawable.focus_ic_close) { onBackPressed() }
            setLeftButtonColorFilter(whiteColor)
            setCenterContentWithColor("", whiteColor)
        }
    }

    /**
     * A correct answer extends the streak. A wrong one ends the item instead. The total count
     * rises either way.
     */
    private fun showAnswer(correct: Boolean) {
        var resultIcon = R.drawable.focus_ic_correct
        var soundType = 13
        mViewModel.incrementTotalCount()
        if (correct) {
            mViewModel.incrementStreak()
        } else {
            resultIcon = R.drawable.focus_ic_wrong
            soundType = 14
            mViewModel.finishItem()
        }
        iv_result.setImageResource(resultIcon)
        if (musicEnable) {
            EventTracker.playSound(soundType)
        }
        iv_result.visibility = View.VISIBLE
        // Alpha starts at 0 so the icon fades in over 250 ms. It is hidden after 500 ms, which
        // reopens the Yes/No buttons.
        iv_result.alpha = 0.0f
        iv_result.animate().alpha(1.0f).apply {
            interpolator = LinearInterpolator()
            duration = 250L
        }
        iv_result.postDelayed({
            iv_result.visibility = View.GONE
        }, 500)
    }

    private fun showReward() {
        // Cancelling first restarts the animation from the beginning if a reward arrives while it
        // is still playing.
        rewardRotateAnimator.cancel()
        rewardRotateAnimator.start()
        if (musicEnable) {
            EventTracker.playSound(23)
        }
    }

}
