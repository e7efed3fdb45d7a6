/*
 * Runs an odd-one-out grid game screen on top of ObservingGameViewModel. In onCreate it sets up
 * the navigation bar and subscribes to the view model's hint, score, item list, session state and
 * coin streams, then starts the view model once a countdown finishes. Each new item list gets a
 * fresh adapter and reopens the click gate. A tap closes that gate, pauses the game and flashes
 * the correct and wrong cells, then posts the next round 500 ms later. Every hint emission also
 * runs the idle check, and all delayed posts share one handler that is cleared in onDestroy.
 */
package tech.velvivan.focusnow.train.game.challenge

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.viewanimator.ViewAnimator
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.common2.AppConfig
import app.common2.formatTime
import app.focus.attention.HeadbandSession
import app.focus.attention.uploadReport as openReport
import app.train.game.ObservingGameViewModel
import app.focus.attention.bindHeadbandGuide
import app.focus.attention.createRewardAnimatorForTip
import app.notification.NotificationData
import tech.velvivan.rxlife.subscribeObservable
import app.util.EventTracker
import timber.log.Timber
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.FocusNavigationBar
import app.game.adapter.OddOneOutGameAdapter as ObservingGameAdapter
import tech.velvivan.focusnow.ui.widget.AlwaysMarqueeTextView

/** 观察游戏
 * 在网格中点出正确的图案，答对加分，答错时标出正确位置
 * **/
class ObservingGameActivity : FocusBaseGameActivity(), ObservingGameAdapter.OnGameItemClickListener {

    private val mViewModel by viewModel<ObservingGameViewModel>()

    /**
     * Three columns; orientation 1 is RecyclerView's vertical value. Click handling looks cells up
     * through this manager, so it must stay the grid's layout manager.
     */
    private val mGridLayoutManager by lazy {
        GridLayoutManager(this, 3).apply { orientation = 1 }
    }

    /**
     * Total game length in milliseconds (180000 = 3 minutes). It is only used to format the nav
     * bar's starting text. The `duration` assignments inside the animator `apply` blocks set the
     * animator's own property, not this field.
     */
    private var duration = 180000L

    /**
     * Click gate: the first tap sets it false, and only a new item list (a new round) sets it true
     * again, so repeat taps during the 500 ms feedback are ignored.
     */
    private var responseItemClick = true
    private val handler by lazy { Handler() }

    /**
     * The setter changes the global effect volume and swaps the nav bar icon. It calls
     * findViewById, so it only works after setContentView. The initial true does not run the
     * setter.
     */
    private var musicEnable = true
        set(value) {
            field = value
            if (value) {
                EventTracker.setVolume(1.0f)
                val navBar = findViewById<FocusNavigationBar>(R.id.nav_bar)
                navBar.replaceRightButtonDrawable(R.drawable.focus_ic_music)
            } else {
                EventTracker.setVolume(0.0f)
                val navBar = findViewById<FocusNavigationBar>(R.id.nav_bar)
                navBar.replaceRightButtonDrawable(R.drawable.focus_ic_music_closed)
            }
        }

    override fun onBackPressed() {
        onBack(mViewModel)
    }

    /**
     * While a game is running, leaving the screen posts a notification that reopens this activity;
     * onResume removes it again.
     */
    override fun onPause() {
        super.onPause()
        if (mViewModel.isRunning()) {
            FocusApp.instance.sendNotification(
                NotificationData(
                    pendingActivity = ObservingGameActivity::class.java,
                    title = getString(R.string.focus_alternate_game_score_tips1).toString(),
                    "",
                    0L,
                    false
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        if (mViewModel.isRunning()) {
            FocusApp.instance.removeDefaultNotification()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("ObservingGame created")
        setContentView(R.layout.focus_challenge_observing_game)

        val navBar = findViewById<FocusNavigationBar>(R.id.nav_bar)
        navBar.setRightButtonImgMode()
        navBar.setRightButtonVisibility(0)
        navBar.setRightButtonColorFilter(Color.WHITE)
        navBar.replaceRightButton(R.drawable.focus_ic_music) {
            musicEnable = !musicEnable
        }
        navBar.setLeftButtonColorFilter(Color.WHITE)
        navBar.replaceLeftButton(R.drawable.focus_ic_close) { onBackPressed() }

        navBar.setCenterVisibility(0)
        navBar.setCenterContentWithColor(formatTime(duration), Color.WHITE)

        mViewModel.run {
            // Each hint emission updates the nav bar centre text and also runs the round-timeout
            // check.
            getHintSubject().getValueSubject().subscribeObservable(this@ObservingGameActivity) {
                findViewById<FocusNavigationBar>(R.id.nav_bar).setCenterContent(it)
                setIdleTimeOutListener()
            }
            getScore().getValueSubject().subscribeObservable(this@ObservingGameActivity) {
                findViewById<QMUIRoundButton>(R.id.qm_score).text =
                    resources.getString(R.string.focus_challenge_score) + "$it"
            }
            findViewById<RecyclerView>(R.id.rv_game_container).layoutManager = mGridLayoutManager
            // A new adapter is built for every emitted list rather than updating the old one.
            // Reopening the click gate here is what ends the lock set in onItemClick.
            getItems().getValueSubject().subscribeObservable(this@ObservingGameActivity) {
                val rv = findViewById<RecyclerView>(R.id.rv_game_container)
                val adapter = ObservingGameAdapter(this@ObservingGameActivity, it)
                adapter.setOnGameItemClickListener(this@ObservingGameActivity)
                responseItemClick = true
                rv.adapter = adapter
            }
            // The state is moved to the main thread before the report is opened; only Done
            // triggers it.
            onStateChange().observeOn(AndroidSchedulers.mainThread()).subscribeObservable(this@ObservingGameActivity) {
                if (it == HeadbandSession.SessionState.Done) {
                   this@ObservingGameActivity.openReport(lifecycleScope, mViewModel)
                }
            }
            getCoinCount().getSubject().subscribeObservable(this@ObservingGameActivity) {
                findViewById<QMUIRoundButton>(R.id.qm_coin).text = it.toString()
                // A count of 0 only updates the text; any positive count also plays the reward
                // animation and sound.
                if (it > 0) {
                    showReward()
                }
            }
            // The first round is prepared here, before the countdown; the view model is only
            // started when the countdown ends.
            startRound()
        }

        findViewById<FrameLayout>(R.id.fl_count).showCountDown {
            mViewModel.start()
            // The second hint stays fully visible for 3 s after the start, then fades to
            // transparent over 1 s.
            lifecycleScope.launch {
                kotlinx.coroutines.delay(3000)
                findViewById<TextView>(R.id.tv_hint2).animate().alpha(0f).apply {
                    duration = 1000
                    interpolator = LinearInterpolator()
                    start()
                }
            }
        }


        mViewModel.bindHeadbandGuide(this, this, findViewById<AlwaysMarqueeTextView>(R.id.tv_hint))

        findViewById<TextView>(R.id.tv_hint2).visibility =
            if (AppConfig.isChineseLanguage()) View.INVISIBLE else View.GONE

    }

    /**
     * Worked case: the correct cell is 4 and the user taps 7. Cell 4 flashes the correct icon,
     * cell 7 flashes the wrong icon, answering is set to false and the round timer stops. Tapping
     * 4 instead adds score and sets answering to true. Child 1 of each cell container is the
     * overlay image.
     */
    override fun onItemClick(itemView: View, clickAnswerPosition: Int) {
        if (!responseItemClick) return
        responseItemClick = false
        mViewModel.pauseGame()
        val indexes = mViewModel.getCorrectIndex()
        val itemContainer = mGridLayoutManager.findViewByPosition(clickAnswerPosition) as FrameLayout
        val imgView = itemContainer.getChildAt(1) as ImageView
        // The correct cell may be scrolled off screen, so its view can be null and then gets no
        // mark. The tapped cell is visible, so its cast is not null-checked.
        val oddOne = mGridLayoutManager.findViewByPosition(indexes.first) as FrameLayout?
        val oddOneImg = oddOne?.let { it.getChildAt(1) as ImageView }
        oddOneImg?.run {
            showFeedBack(this)
            oddOneImg.setImageResource(R.drawable.focus_ic_correct)
        }
        mViewModel.clearSelection()
        if (clickAnswerPosition != indexes.first) {
            imgView?.setImageResource(R.drawable.focus_ic_wrong)
            imgView?.run { showFeedBack(this) }
            mViewModel.setAnswering(false)
            if (musicEnable) {
                EventTracker.playEffect(14)
            }
            mViewModel.stopRoundTimer()
        } else {
            mViewModel.addScore()
            mViewModel.setAnswering(true)
            if (musicEnable) {
                EventTracker.playEffect(13)
            }
        }
        // The 500 ms delay matches the feedback flash, so the next round starts after the icons
        // disappear.
        handler.postDelayed({ mViewModel.startRound() }, 500)
    }

    // 轮次计数到 10 时按答错处理，稍后开始下一轮
    private fun setIdleTimeOutListener() {
        // updateState runs on every hint tick. When getRound() reaches 10, clearSelection and
        // pauseGame run synchronously, so they finish before the posted startRound.
        mViewModel.run {
            updateState()
            if (getRound() == 10) {
                setAnswering(false)
                stopRoundTimer()
                if (musicEnable) {
                    EventTracker.playEffect(14)
                }
                handler.postDelayed({
                    startRound()
                }, 500)
                clearSelection()
                pauseGame()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending startRound and hide posts so they cannot run on a destroyed screen.
        handler.removeCallbacksAndMessages(null)
    }

    private fun showFeedBack(v: View) {
        v.apply { alpha = 0f }
        v.visibility = View.VISIBLE
        // Keyframes 0,1,1,1,0 over 500 ms fade in during the first quarter (125 ms), hold, then
        // fade out during the last quarter.
        ValueAnimator.ofFloat(0f, 1f, 1f, 1f, 0f). // flash
        apply {
            duration = 500
            addUpdateListener { v.apply { alpha = it.animatedValue as Float } }
        }.
        start()
        // Hiding uses the same 500 ms, so the view is gone once the flash ends.
        handler.postDelayed({ v.visibility = View.GONE }, 500)
    }

    /**
     * Lazy so the views are looked up only after the layout exists; one animator instance is
     * reused for every reward.
     */
    private val rewardRotateAnimator: ViewAnimator by lazy {
        createRewardAnimatorForTip(findViewById<View>(R.id.ll_reward) as LinearLayout,
                findViewById<View>(R.id.tv_hint) as AlwaysMarqueeTextView?)
    }

    private fun showReward() {
        findViewById<TextView>(R.id.tv_hint2).visibility = if (AppConfig.isChineseLanguage()) View.INVISIBLE else View.GONE
        // Cancelling first restarts the animation from the beginning when coins arrive while it is
        // still playing.
        rewardRotateAnimator.cancel()
        rewardRotateAnimator.start()
        if (musicEnable) {
            EventTracker.playEffect(23)
        }
    }
}
