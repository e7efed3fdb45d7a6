/*
 * Runs a timed grid-tapping game where each tapped cell goes through onItemClick to the view
 * model, and checkAndAdvance(position) decides whether the tap counts as correct. The activity
 * watches the view model's time text, current value, points and session-state streams. From these
 * it updates the nav-bar clock and coin counter, plays the reward animation, and uploads a report
 * once the session reaches Done. A countdown has to finish before viewModel.start() runs, and taps
 * before the task starts are ignored.
 */
package tech.velvivan.focusnow.train.game.challenge

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.focus_challenge_divided_game.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.common2.AppConfig
import app.focus.attention.HeadbandSession
import app.focus.attention.bindHeadbandGuide
import app.focus.attention.createRewardAnimatorForTip
import app.focus.attention.isTaskStarted
import app.focus.attention.uploadReport as uploadTrainReport
import app.train.game.DividedGameViewModel
import app.notification.NotificationData
import app.game.adapter.GameNumberAdapter as DividedGameAdapter
import app.util.EventTracker
import tech.velvivan.rxlife.bindObservable
import timber.log.Timber

class DividedGameActivity : FocusBaseGameActivity(), DividedGameAdapter.OnGameItemClickListener {
    private val viewModel: DividedGameViewModel by viewModel()
    private var musicEnable = true
        set(value) {
            field = value
            if (value) {
                EventTracker.setVolume(1.0F)
                nav_bar.replaceRightButtonDrawable(R.drawable.focus_ic_music)
            } else {
                EventTracker.setVolume(0.0F)
                nav_bar.replaceRightButtonDrawable(R.drawable.focus_ic_music_closed)
            }
        }

    /**
     * 获取金币动画
     */
    private val rewardRotateAnimatorDelegate = lazy {
        createRewardAnimatorForTip(ll_reward, tv_hint)
    }

    /**
     * The animator is built on first access in showReward, which only happens after
     * setContentView, so ll_reward and tv_hint already exist.
     */
    private val rewardRotateAnimator by rewardRotateAnimatorDelegate

    private lateinit var mGridLayoutManager: GridLayoutManager

    override fun onItemClick(itemView: View, position: Int) {
        // Taps made during the countdown or after the session is no longer started do nothing and
        // are not counted.
        if (!viewModel.isTaskStarted) return
        // The total is incremented before the check, so both correct and wrong taps are counted.
        viewModel.incrementTotalCount()
        if (viewModel.checkAndAdvance(position)) {
            // Only ENTRY mode restyles the tapped cell as white text on the checked background;
            // other modes leave its look to the adapter.
            if (viewModel.mode == DividedGameViewModel.GridMode.ENTRY) {
                // change color
                (itemView as TextView).run {
                    setTextColor(Color.WHITE)
                    background = ContextCompat.getDrawable(itemView.context, R.drawable.focus_divided_game_item_check)
                }
            }
            // Correct
            viewModel.incrementStreak()
            if (musicEnable) {
                EventTracker.playSound(13)
            }
        } else {
            // error
            viewModel.finishItem()
            if (musicEnable) {
                EventTracker.playSound(14)
            }
        }
    }

    override fun onBackPressed2() {
    }

    override fun onBackPressed() {
        // Back presses and the close button both go through onBack with the view model.
        onBack(viewModel)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("DividedGame created")
        setContentView(R.layout.focus_challenge_divided_game)
        // hint animation
        tv_hint2.postDelayed({
            // Three seconds after creation the second hint fades to transparent over 300 ms.
            tv_hint2.animate().alpha(0f).setDuration(300).start()
        }, 3000L)
        // The second hint is shown only when the app language is Chinese.
        tv_hint2.visibility = if (AppConfig.isChineseLanguage()) View.VISIBLE else View.GONE
        // initialize nav_bar
        nav_bar.run {
            setRightButtonImgMode()
            setRightButtonVisibility(View.VISIBLE)
            setRightButtonColorFilter(Color.WHITE)
            replaceRightButton(R.drawable.focus_ic_music) {
                musicEnable = !musicEnable
            }
            setLeftButtonColorFilter(Color.WHITE)
            replaceLeftButton(R.drawable.focus_ic_close) {
                onBackPressed()
            }
            setCenterVisibility(View.VISIBLE)
            setCenterContentWithColor("00:00", Color.WHITE)
        }

        // Initialize gameArea
        mGridLayoutManager = GridLayoutManager(this, 3).apply {
            setOrientation(1)
        }

        viewModel.run {
            timeText.observable().bindObservable(this@DividedGameActivity) {
                // update timeText
                nav_bar.setCenterContent(it)
            }
            // bind Adapter
            val adapter = DividedGameAdapter(this@DividedGameActivity, numbers).also {
                it.setOnGameItemClickListener(this@DividedGameActivity)
            }
            rv_game_container.run {
                isNestedScrollingEnabled = false
                // The column count comes from sideLength, so a sideLength of 4 lays the cells out
                // in rows of four. With no reverse layout, cell 0 sits at the top left.
                layoutManager = GridLayoutManager(this@DividedGameActivity, viewModel.sideLength).also {
                    it.setReverseLayout(false)
                }
                setAdapter(adapter)
            }
            // update currentValue
            value.observable().bindObservable(this@DividedGameActivity) {
                // Once the current value passes cellCount while the session is Started or Paused,
                // release() is called. For example, with 9 cells it runs when the value becomes
                // 10, but not if the session is already Done.
                if (it > cellCount && (state == HeadbandSession.SessionState.Started ||
                            state == HeadbandSession.SessionState.Paused)
                ) {
                    release()
                }
            }
            // update coinCount
            points.observable().bindObservable(this@DividedGameActivity) {
                tv_coin.text = it.toString()
                // Every positive points update replays the coin animation and sound, while zero
                // only updates the text.
                if (it > 0) {
                    showReward()
                }
            }
            // State changes are moved onto the main thread before touching the UI or
            // notifications.
            onStateChange().observeOn(AndroidSchedulers.mainThread()).bindObservable(this@DividedGameActivity) {
                when (it) {
                    // Reaching Done uploads the training report within the activity's lifecycle
                    // scope.
                    HeadbandSession.SessionState.Done -> uploadTrainReport(lifecycleScope, viewModel)
                    HeadbandSession.SessionState.Paused -> Timber.i("task paused")
                    HeadbandSession.SessionState.Started -> {
                        Timber.i("task started")
                        if (isStarted()) {
                            FocusApp.instance.removeDefaultNotification()
                        }
                    }
                    else -> {
                    }
                }
            }
        }

        viewModel.bindHeadbandGuide(this, this, tv_hint)

        showCountDown(fl_count) {
            // The session starts only after the countdown in fl_count completes.
            viewModel.start()
        }
    }

    override fun onPause() {
        super.onPause()
        // While a game is running, leaving the screen posts a notification that reopens this
        // activity. onResume removes it again.
        if (viewModel.isStarted()) {
            FocusApp.instance.sendNotification(
                NotificationData(
                    DividedGameActivity::class.java,
                    getString(R.string.focus_alternate_game_score_tips1),
                    "",
                    0L,
                    false
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        if (viewModel.isStarted()) {
            FocusApp.instance.removeDefaultNotification()
        }
    }

    private fun showReward() {
        // Cancelling first makes back-to-back point updates restart the rotation from the
        // beginning.
        rewardRotateAnimator.cancel()
        rewardRotateAnimator.start()
        if (musicEnable) {
            EventTracker.playSound(23)
        }
    }
}
