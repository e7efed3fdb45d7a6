/*
 * Shows a racing game in which three car views move up and down the screen according to attention
 * values from the view model. In onCreate the activity subscribes to the view model's streams for
 * time text, lower bound, upper bound, leading attention, attention level, points and session
 * state. Each positive attention value becomes a target y through calculateY, where higher
 * attention means higher on screen. Session state Started starts the background-scroll and
 * end-countdown coroutines, and any other state cancels them. About five seconds before the end,
 * endAnimator switches the background, sets ending and sends the cars off the top. Done uploads
 * the report.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.race

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.log.LogUtil
import com.github.florent37.viewanimator.ViewAnimator
import com.orhanobut.logger.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.getViewModel
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.attention.AttentionLevel
import app.notification.NotificationData
import q.a.b.i.prompts.PromptStrings
import app.focus.attention.HeadbandSession
import app.focus.attention.bindHeadbandGuide
import app.focus.attention.createRewardAnimatorForTip
import app.focus.attention.isTaskStarted
import app.focus.attention.observeTaskState
import app.focus.attention.uploadReport
import app.train.launch.CarLaunchSound as CarSound
import app.train.launch.TrainAttentionViewModel as RaceGameViewModel
import app.game.adapter.RaceBgAdapter
import tech.velvivan.focusnow.train.game.challenge.FocusBaseGameActivity
import tech.velvivan.focusnow.ui.widget.AlwaysMarqueeTextView
import app.util.EventTracker
import tech.velvivan.rxlife.subscribeObservable
import app.android.ui.DensityUtils
import java.util.Locale

class RacingGameActivity : FocusBaseGameActivity() {
    /**
     * Resolved on first use; LazyThreadSafetyMode.NONE skips locking, so first access must not
     * happen from two threads at once.
     */
    private val mViewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel<RaceGameViewModel>() }
    /**
     * Kept in step with carSound.enabled and the view model's sound flag by setMusicEnable, and
     * also gates the reward tracker event.
     */
    private var musicEnable = true
    private val carSound: CarSound by lazy {
        CarSound()
    }
    private val compositeDisposable = CompositeDisposable()
    /**
     * Set only inside endAnimator after its 4 s delay; from then on the bound and leading
     * observers stop moving the cars, so new values cannot pull them back while they leave the
     * screen.
     */
    private var ending = false
    private var started = false
    private val whiteColor: Int by lazy {
        ContextCompat.getColor(
            this,
            R.color.white
        )
    }
    /**
     * Built on first reward; the cancel in onDestroy also creates it if no reward ever happened.
     */
    private val rewardAnimator: ViewAnimator by lazy {
        val llReward = findViewById<LinearLayout>(R.id.ll_reward)
        val tvMarquee = findViewById<AlwaysMarqueeTextView>(R.id.tv_mq)
        createRewardAnimatorForTip(llReward, tvMarquee)
    }

    /**
     * Fraction of container height used as the highest car position: a 2000 px container gives
     * maxY = 700 px.
     */
    private val exclusiveRatio = 0.35f
    private val maxY: Float by lazy {
        findViewById<ConstraintLayout>(R.id.container).height * exclusiveRatio
    }
    /**
     * Lowest position at 85% of container height, e.g. 1700 px for a 2000 px container; like maxY
     * it is cached at first access, so the container must already be laid out by then.
     */
    private val minY: Float by lazy {
        findViewById<ConstraintLayout>(R.id.container).height -
            findViewById<ConstraintLayout>(
                R.id.container
            ).height * 0.15f
    }

    override fun statusLightMode(): Boolean {
        return false
    }

    override fun translucent(): Boolean {
        return true
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_game_race)
        // Level two only swaps the three car images; positioning logic is the same.
        if (mViewModel.isLevelTwo()) {
            findViewById<ImageView>(R.id.iv_leading_role).setImageResource(R.drawable.focus_ic_race_high_level_car1)
            findViewById<ImageView>(R.id.iv_left_wing_man).setImageResource(R.drawable.focus_ic_race_hight_level_car2)
            findViewById<ImageView>(R.id.iv_right_wing_man).setImageResource(R.drawable.focus_ic_race_hight_level_car3)
        }
        carSound.bindTask(mViewModel)
        mViewModel.run {
            timeText.observable().subscribeObservable(this@RacingGameActivity) { ret ->
                findViewById<TextView>(R.id.tv_title_content).text = ret
            }
            /**
             * 观察下限的值
             */
            lowerBound.observable().subscribeObservable(this@RacingGameActivity) {
                LogUtil.i("observe attention leftManWingAttentionValue is $it")

                if (ending) return@subscribeObservable
                // Non-positive values are ignored, so a wing car keeps its last position.
                if (it > 0) {
                    // Before the session has started, the car waits 500 ms and glides for 3 s as a
                    // slow entrance; afterwards the default 1 s animation is used.
                    if (!isStarted()) {
                        launch {
                            delay(500)
                            findViewById<ImageView>(R.id.iv_left_wing_man).animateTo(
                                it,
                                3000
                            )
                        }
                    } else {
                        findViewById<ImageView>(R.id.iv_left_wing_man).animateTo(
                            it
                        )
                    }
                }
            }
            /**
             * 观察上限的值
             */
            upperBound.observable().subscribeObservable(this@RacingGameActivity) {
                LogUtil.i("observe attention rightManWingAttentionValue is $it")

                if (ending) return@subscribeObservable
                if (it > 0) {
                    if (!isStarted()) {
                        launch {
                            delay(500)
                            findViewById<ImageView>(R.id.iv_right_wing_man).animateTo(
                                it,
                                3000
                            )
                        }
                    } else {
                        findViewById<ImageView>(R.id.iv_right_wing_man).animateTo(
                            it
                        )
                    }
                }
            }
            /**
             * 观察专注力的值
             */
            leadingAttentionValue.observable().subscribeObservable(this@RacingGameActivity) {
                LogUtil.i("observe attention leadingAttentionValue is $it")

                // Locale.ROOT keeps '.' as the separator so toFloat can parse the text back; 67.46
                // becomes "67.5".
                if (it > 0 && isTaskStarted) {
                    findViewById<TextView>(R.id.tv_attention).text =
                        String.format(Locale.ROOT, "%.1f", it).toFloat().toString()
                }
                // The number above keeps updating after ending is set; only the movement and the
                // "-" placeholder stop.
                if (ending) return@subscribeObservable
                if (it > 0) {
                    findViewById<LinearLayout>(R.id.ll_leading_role).leadingAnimateTo(it)
                } else {
                    findViewById<TextView>(R.id.tv_attention).text = "-"
                }
            }
            // State changes are moved to the main thread and the subscription is kept in
            // compositeDisposable, which onDestroy clears.
            onStateChange().observeOn(AndroidSchedulers.mainThread())
                .subscribe { onGameStateChanged(it) }.let { this@RacingGameActivity.compositeDisposable.add(it) }
            points.getSubject().subscribeObservable(this@RacingGameActivity) {
                if (it > 0) this@RacingGameActivity.reward()
            }

            // Prompts appear only when the level moves past the previous one in AttentionLevel's
            // ordering, so a repeated LOW or HIGH does not show its texts again; starting from
            // MEDIUM, a first LOW shows low-attention texts.
            var lastLevel = AttentionLevel.MEDIUM
            leadingAttentionLevel.observable().subscribeObservable(this@RacingGameActivity) {
                when (it) {
                    AttentionLevel.LOW -> {
                        if (it < lastLevel) {
                            findViewById<AlwaysMarqueeTextView>(R.id.tv_mq).showStatusText(
                                PromptStrings.lowAttentionTexts
                            )
                        }
                        findViewById<TextView>(R.id.tv_attention).setBackgroundResource(R.drawable.focus_attention_low_level_bg)
                    }
                    AttentionLevel.MEDIUM -> {
                        findViewById<TextView>(R.id.tv_attention).setBackgroundResource(R.drawable.focus_attention_medium_level_bg)
                    }
                    else -> {
                        if (it > lastLevel) {
                            findViewById<AlwaysMarqueeTextView>(R.id.tv_mq).showStatusText(
                                PromptStrings.highAttentionTexts
                            )
                        }
                        findViewById<TextView>(R.id.tv_attention).setBackgroundResource(R.drawable.focus_attention_high_level_bg)
                    }
                }
                lastLevel = it
            }
        }
        setupNav()
        setupBg()

        val flCount = findViewById<FrameLayout>(R.id.fl_count)
        // The view model and launch sound start only after the countdown finishes.
        flCount.showCountDown {
            mViewModel.start()
            carSound.playLaunch()
        }
        mViewModel.bindHeadbandGuide(this, this, findViewById<AlwaysMarqueeTextView>(R.id.tv_mq))
        // Restarted on each Started; any other state cancels it, and the next Started recomputes
        // the wait from the current restTime.
        var prepareEndJob: Job? = null
        mViewModel.observeTaskState {
            if (it == HeadbandSession.SessionState.Started) {
                prepareEndJob = prepareEndAnimator()
            } else {
                prepareEndJob?.cancel()
            }
        }
        bgAnimator()
    }

    /**
     * 背景动画
     */
    private fun bgAnimator() {
        var job: Job? = null
        // Negative 7 dp per step; at one step per 32 ms that is about 31 steps, roughly 219 dp,
        // per second.
        val patchWidth = -DensityUtils.dpToPxInt(this, 7f)
        // Covers a session already in Started when this runs, before any later state change
        // arrives.
        if (mViewModel.state == HeadbandSession.SessionState.Started) {
            job = animateBg(patchWidth)
        }
        mViewModel.observeTaskState {
            if (it == HeadbandSession.SessionState.Started) {
                job = animateBg(patchWidth)
            } else {
                job?.cancel()
            }
        }
    }

    private fun animateBg(patchWidth: Int): Job {
        return lifecycleScope.launch {
            // Stops only when the job is cancelled or lifecycleScope is cancelled with the
            // activity.
            while (true) {
                findViewById<RecyclerView>(R.id.rv_bg).scrollBy(0, patchWidth)
                delay(32)
            }
        }
    }

    private fun prepareEndAnimator(): Job {
        return lifecycleScope.launch {
            // Sleeps until restTime is at most 5000 ms, re-reading it after each delay; restTime
            // 60000 gives a 55000 ms delay and then a recheck.
            while (mViewModel.trainModel.restTime > 5000L) {
                val l = mViewModel.trainModel.restTime - 5000L
                delay(l)
            }
            endAnimator()
        }
    }

    private fun endAnimator() {
        Logger.d("end animator rest time " + mViewModel.trainModel.restTime.toString())
        lifecycleScope.launch {
            val rvBg = findViewById<RecyclerView>(R.id.rv_bg)
            val adapter = rvBg.adapter
            // Changes the background adapter's display before the cars leave.
            if (adapter is RaceBgAdapter) {
                adapter.isAlternate = true
            }
            delay(4000)
            ending = true
            // Moving each view to minus its own height puts its bottom edge at the top, e.g. y =
            // -300 for a 300 px view.
            findViewById<LinearLayout>(R.id.ll_leading_role).animateToY(-findViewById<LinearLayout>(R.id.ll_leading_role).height.toFloat())
            findViewById<ImageView>(R.id.iv_left_wing_man).animateToY(-findViewById<ImageView>(R.id.iv_left_wing_man).height.toFloat())
            findViewById<ImageView>(R.id.iv_right_wing_man).animateToY(-findViewById<ImageView>(R.id.iv_right_wing_man).height.toFloat())
        }
    }

    private fun onGameStateChanged(state: HeadbandSession.SessionState) {
        when (state) {
            HeadbandSession.SessionState.Started -> {
                startGame()
            }
            HeadbandSession.SessionState.Done -> finishGame()
            else -> Unit
        }
    }

    private fun startGame() {
        LogUtil.i("startGame")
        // Repeated Started events after the first only log.
        if (started) {
            return
        }
        started = true
    }

    private fun finishGame() {
        LogUtil.i("finish game")
        uploadReport(lifecycleScope, mViewModel)
    }

    private fun reward() {
        // Cancel then start restarts the animation from the beginning when rewards arrive close
        // together.
        rewardAnimator.cancel()
        rewardAnimator.start()
        // The tracker event fires only while music is enabled.
        if (musicEnable) EventTracker.trigger(23)
    }

    private fun setupBg() {
        // Returning true consumes every touch, so the user cannot scroll the background; the
        // programmatic scrollBy in animateBg is unaffected.
        findViewById<RecyclerView>(R.id.rv_bg).setOnTouchListener { v, event ->
            consumeTouch(v, event)
        }
        findViewById<RecyclerView>(R.id.rv_bg).setItemViewCacheSize(3)
        // The reverse layout decides which way the negative scroll in animateBg moves the
        // background.
        findViewById<RecyclerView>(R.id.rv_bg).layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            true
        )
        findViewById<RecyclerView>(R.id.rv_bg).adapter = RaceBgAdapter(this, 0)
    }

    private fun consumeTouch(@Suppress("UNUSED_PARAMETER") v: View, @Suppress("UNUSED_PARAMETER") event: MotionEvent): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // While a session is running, the notification posted in onPause is removed when the
        // screen returns.
        if (mViewModel.isStarted()) {
            FocusApp.getInstance().removeDefaultNotification()
        }
    }

    override fun onPause() {
        super.onPause()
        if (mViewModel.isStarted()) {
            // Posts a notification showing the current time text while the game runs in the
            // background.
            FocusApp.getInstance().sendNotification(
                NotificationData(
                    RacingGameActivity::class.java,
                    // 此通知显示的标题
                    getString(R.string.focus_alternate_game_score_tips1),
                    // 此通知显示的描述
                    getString(R.string.focus_alternate_game_score_tips2) + " " + mViewModel.timeText.value,
                    0L,
                    false
                )
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        rewardAnimator.cancel()
        compositeDisposable.clear()
    }

    private fun setupNav() {
        findViewById<ImageView>(R.id.nav_bar_iv_left).setColorFilter(whiteColor)
        findViewById<ImageView>(R.id.nav_bar_iv_right).setColorFilter(whiteColor)
        // Right nav area toggles music; left nav area goes through the same back handling as the
        // system back key.
        findViewById<View>(R.id.v_bg_right).setOnClickListener {
            setMusicEnable(!musicEnable)
        }
        findViewById<View>(R.id.v_bg_left).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Updates the flag, the car sound, the view model and the tracker volume together.
     */
    private fun setMusicEnable(enable: Boolean) {
        musicEnable = enable
        carSound.enabled = enable
        mViewModel.setSoundEnabled(enable)
        if (enable) {
            EventTracker.setVolume(1f)
            findViewById<ImageView>(R.id.nav_bar_iv_right).setImageResource(R.drawable.focus_ic_music)
            // Before the task starts, only the flag changes; the sound itself begins with
            // playLaunch after the countdown.
            if (mViewModel.isTaskStarted) {
                carSound.resume()
            }
        } else {
            EventTracker.setVolume(0f)
            findViewById<ImageView>(R.id.nav_bar_iv_right).setImageResource(R.drawable.focus_ic_music_closed)
            if (mViewModel.isTaskStarted) {
                carSound.pause()
            }
        }
    }

    override fun onBackPressed() {
        onBack(mViewModel)
    }

    /**
     * Animates to an absolute y, not by an offset, so repeated calls replace the previous target.
     */
    private fun View.animateToY(y: Float, duration: Long = 1000L) {
        animate()
            .y(y)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setDuration(duration)
            .start()
    }

    private fun View.animateTo(attention: Double, duration: Long = 1000L) {
        animateToY(targetY(attention), duration)
    }

    private fun View.leadingAnimateTo(attention: Double) {
        animateToY(leadingTargetY(attention))
    }

    /**
     * Subtracting half the height puts the view's centre, not its top, on the computed line.
     */
    private fun View.targetY(attention: Double): Float {
        return calculateY(attention, -height / 2f)
    }

    private fun View.leadingTargetY(attention: Double): Float {
        // The leading car sits a further 20 dp higher than a wing car at the same attention.
        return calculateY(attention, (-height / 2f - DensityUtils.dpToPx(this@RacingGameActivity, 20f)))
    }

    private fun calculateY(attention: Double, transition: Float): Float {
        // Attention 0 gives minY and 100 gives maxY; with minY 1700, maxY 700 and attention 60,
        // the result is 1700 - 0.6 × 1000 = 1100, then plus the transition (-150 for a 300 px
        // view) is 950. Values are not clamped.
        return (minY - (attention / 100) * (minY - maxY) + transition).toFloat()
    }
}
