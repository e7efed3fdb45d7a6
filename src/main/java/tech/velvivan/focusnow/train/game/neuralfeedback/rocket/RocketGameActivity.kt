/*
 * Runs the rocket game screen from RocketGameViewModel streams. Attention values move the player's
 * rocket and the two escorts, and attention levels recolour the badge and show prompts. Positive
 * points play a reward, and state changes drive the launch sound, the report upload and the sky's
 * scrolling. Subscriptions are tied to this activity through subscribeObservable. The session
 * starts when the inherited countdown ends, and the music toggle mutes several sound paths
 * together.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.rocket

import android.os.Bundle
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
import app.android.ui.DensityUtils
import app.attention.AttentionLevel
import app.focus.attention.HeadbandSession
import app.focus.attention.bindHeadbandGuide
import app.focus.attention.createRewardAnimatorForTip
import app.focus.attention.isTaskStarted
import app.focus.attention.observeTaskState
import app.focus.attention.uploadReport
import app.game.adapter.RocketBgAdapter
import app.notification.NotificationData
import app.util.EventTracker
import com.github.florent37.viewanimator.ViewAnimator
import game.rocket.RocketGameViewModel
import game.rocket.RocketSoundPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import q.a.b.i.prompts.PromptStrings
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.game.challenge.FocusBaseGameActivity
import tech.velvivan.focusnow.ui.widget.AlwaysMarqueeTextView
import tech.velvivan.rxlife.subscribeObservable
import java.util.Locale

/**
 * Rocket game: the player's rocket climbs with attention between two escort rockets whose heights
 * follow the view model's lower and upper values, over an endless scrolling sky.
 */
class RocketGameActivity : FocusBaseGameActivity() {

    private val mViewModel: RocketGameViewModel by viewModel()

    private val rocketSound: RocketSoundPlayer by lazy {
        // Built on first use in onCreate; the player gets 1 for junior training and 0 otherwise.
        RocketSoundPlayer(if (mViewModel.isJuniorTrain()) 1 else 0)
    }

    private var musicEnable = true
    /**
     * Keeps the launch sound to the first Started state, since a resume after a pause reaches
     * Started again.
     */
    private var launched = false

    private val rewardAnimator: ViewAnimator by lazy {
        createRewardAnimatorForTip(findViewById<LinearLayout>(R.id.ll_reward), findViewById<AlwaysMarqueeTextView>(R.id.tv_mq))
    }

    /** Top and bottom of the band the rockets move in, read at each move: the escorts move before the first layout. */
    private val maxY: Float get() = findViewById<ConstraintLayout>(R.id.container).height * 0.35f
    /**
     * Example: a container 1000 px high gives maxY 350 and minY 850, so higher attention means a
     * smaller y, nearer the top.
     */
    private val minY: Float get() = findViewById<ConstraintLayout>(R.id.container).height * 0.85f

    override fun statusLightMode(): Boolean = false

    override fun translucent(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_game_rocket)
        rocketSound.bindTask(mViewModel)
        setupNav()
        setupBg()
        mViewModel.run {
            timeText.observable().subscribeObservable(this@RocketGameActivity) {
                findViewById<TextView>(R.id.tv_title_content).text = it
            }
            leadingAttentionValue.observable().subscribeObservable(this@RocketGameActivity) {
                // Zero readings and readings outside a started session are ignored, so the rocket
                // keeps its last height; Locale.ROOT keeps the decimal point a dot.
                if (it > 0 && isTaskStarted) {
                    findViewById<TextView>(R.id.tv_attention).text = String.format(Locale.ROOT, "%.1f", it)
                    findViewById<LinearLayout>(R.id.ll_rocket).moveTo(it, DensityUtils.dpToPx(this@RocketGameActivity, 20f))
                }
            }
            initialAttentionValue.observable().subscribeObservable(this@RocketGameActivity) {
                if (it > 0) findViewById<ImageView>(R.id.iv_left_rocket).moveTo(it)
            }
            secondaryAttentionValue.observable().subscribeObservable(this@RocketGameActivity) {
                if (it > 0) findViewById<ImageView>(R.id.iv_right_rocket).moveTo(it)
            }
            // A prompt shows when the level falls to LOW or rises to HIGH, not on a repeat.
            var lastLevel = AttentionLevel.MEDIUM
            leadingAttentionLevel.observable().subscribeObservable(this@RocketGameActivity) {
                val tvAttention = findViewById<TextView>(R.id.tv_attention)
                when (it) {
                    AttentionLevel.LOW -> {
                        // it < lastLevel holds here only when the previous level compares above
                        // LOW.
                        if (it < lastLevel) findViewById<AlwaysMarqueeTextView>(R.id.tv_mq).showStatusText(PromptStrings.lowAttentionTexts)
                        tvAttention.setBackgroundResource(R.drawable.focus_attention_low_level_bg)
                    }
                    AttentionLevel.MEDIUM -> tvAttention.setBackgroundResource(R.drawable.focus_attention_medium_level_bg)
                    else -> {
                        if (it > lastLevel) {
                            findViewById<AlwaysMarqueeTextView>(R.id.tv_mq).showStatusText(PromptStrings.highAttentionTexts)
                            // The speed sound joins the high prompt only on a rise, never on a
                            // repeated high reading.
                            rocketSound.playRocketSpeed()
                        }
                        tvAttention.setBackgroundResource(R.drawable.focus_attention_high_level_bg)
                    }
                }
                // Updated after every reading, including MEDIUM, so a return to MEDIUM rearms both
                // prompts.
                lastLevel = it
            }
            points.getSubject().subscribeObservable(this@RocketGameActivity) {
                // Every positive points emission restarts the reward; zero is skipped.
                if (it > 0) this@RocketGameActivity.reward()
            }
            onStateChange().subscribeObservable(this@RocketGameActivity) {
                when (it) {
                    HeadbandSession.SessionState.Started -> if (!launched) {
                        launched = true
                        rocketSound.playRocketLaunch()
                    }
                    HeadbandSession.SessionState.Done -> uploadReport(lifecycleScope, mViewModel)
                    else -> Unit
                }
            }
        }
        // The session starts only after the 3, 2, 1 countdown, so the player's rocket and the sky
        // stay still until then.
        findViewById<FrameLayout>(R.id.fl_count).showCountDown {
            mViewModel.start()
        }
        mViewModel.bindHeadbandGuide(this, this, findViewById<AlwaysMarqueeTextView>(R.id.tv_mq))
        scrollBgWhileStarted()
    }

    private fun scrollBgWhileStarted() {
        // 7 dp per 32 ms tick, about 219 dp a second at nominal timing.
        val step = -DensityUtils.dpToPxInt(this, 7f)
        var job: Job? = null
        // The loop never ends on its own; only cancel or the end of lifecycleScope stops it.
        fun scroll() = lifecycleScope.launch {
            while (true) {
                findViewById<RecyclerView>(R.id.rv_bg).scrollBy(0, step)
                delay(32)
            }
        }
        // Covers a session that is already running when this is called.
        if (mViewModel.isTaskStarted) job = scroll()
        mViewModel.observeTaskState {
            // Each state change cancels the old loop first, so at most one runs, and only Started
            // begins a new one.
            job?.cancel()
            job = if (it == HeadbandSession.SessionState.Started) scroll() else null
        }
    }

    private fun reward() {
        // Cancelling first lets a reward that arrives during the animation start it over.
        rewardAnimator.cancel()
        rewardAnimator.start()
        rocketSound.playSmallRocket()
        // EventTracker's sound is gated on musicEnable here; playSmallRocket is called either way.
        if (musicEnable) EventTracker.trigger(23)
    }

    private fun setupBg() {
        findViewById<RecyclerView>(R.id.rv_bg).run {
            // Every touch is taken, so the sky cannot be scrolled by hand.
            setOnTouchListener { _, _ -> true }
            // Three off-screen items are kept ready, since the list is scrolled continuously.
            setItemViewCacheSize(3)
            layoutManager = LinearLayoutManager(this@RocketGameActivity, LinearLayoutManager.VERTICAL, true)
            adapter = RocketBgAdapter(this@RocketGameActivity, !mViewModel.isJuniorTrain())
        }
    }

    private fun setupNav() {
        val white = ContextCompat.getColor(this, R.color.white)
        findViewById<ImageView>(R.id.nav_bar_iv_left).setColorFilter(white)
        findViewById<ImageView>(R.id.nav_bar_iv_right).setColorFilter(white)
        // The close area goes through onBackPressed, so it pauses and confirms like the back key.
        findViewById<View>(R.id.v_bg_left).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.v_bg_right).setOnClickListener { setMusicEnable(!musicEnable) }
    }

    private fun setMusicEnable(enable: Boolean) {
        musicEnable = enable
        // Mute reaches three places: the rocket player, the view model and EventTracker's global
        // volume.
        rocketSound.enabled = enable
        mViewModel.setSoundEnabled(enable)
        EventTracker.setVolume(if (enable) 1f else 0f)
        findViewById<ImageView>(R.id.nav_bar_iv_right).setImageResource(
            if (enable) R.drawable.focus_ic_music else R.drawable.focus_ic_music_closed
        )
        // The player is paused or resumed only while the session runs; during the countdown or a
        // pause only its enabled flag changes.
        if (mViewModel.isTaskStarted) {
            if (enable) rocketSound.resume() else rocketSound.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mViewModel.isStarted()) FocusApp.getInstance().removeDefaultNotification()
    }

    override fun onPause() {
        super.onPause()
        // A running game posts a reminder with the time left while it is hidden.
        if (mViewModel.isStarted()) {
            // The time left is read once, when the screen is hidden, and is not refreshed while
            // the reminder shows.
            FocusApp.getInstance().sendNotification(
                NotificationData(
                    RocketGameActivity::class.java,
                    getString(R.string.focus_alternate_game_score_tips1),
                    getString(R.string.focus_alternate_game_score_tips2) + " " + mViewModel.timeText.value,
                    0L,
                    false
                )
            )
        }
    }

    override fun onBackPressed() {
        onBack(mViewModel)
    }

    override fun onDestroy() {
        super.onDestroy()
        rewardAnimator.cancel()
    }

    /** Attention 0..100 maps from minY up to maxY; the view is centred on that line, raised by [lift]. */
    private fun View.moveTo(attention: Double, lift: Float = 0f) {
        // Example: minY 850, maxY 350 and attention 50 give 600, then half the view's height and
        // the lift are subtracted; the move eases over one second.
        val y = (minY - (attention / 100) * (minY - maxY)).toFloat() - height / 2f - lift
        animate().y(y).setInterpolator(AccelerateDecelerateInterpolator()).setDuration(1000L).start()
    }
}
