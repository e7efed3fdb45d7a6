package tech.velvivan.focusnow.train.game.challenge

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import app.android.ui.addTo
import app.focus.attention.HeadbandSession
import app.focus.attention.TrainTaskViewModel
import app.focus.attention.uploadReport
import app.notification.NotificationData
import app.util.EventTracker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar

/**
 * Base of the game screens: the countdown before a game starts, and a back press that pauses a
 * running game and asks before quitting it.
 */
abstract class FocusBaseGameActivity : BaseActivity() {

    private var countDownView: View? = null

    /**
     * A back press while no game is running (before the countdown ends, or once it is done).
     * Screens that must not be left then override it with nothing.
     */
    open fun onBackPressed2() {
        finish()
    }

    /**
     * A running game is paused while the quit dialog shows and goes on if the player stays;
     * quitting leaves the screen without finishing the game, so no report is made.
     */
    fun onBack(task: HeadbandSession) {
        val wasStarted = task.state == HeadbandSession.SessionState.Started
        if (!wasStarted && task.state != HeadbandSession.SessionState.Paused) {
            onBackPressed2()
            return
        }
        if (wasStarted) task.pause()
        var quit = false
        AlertDialog.Builder(this)
            .setMessage(R.string.focus_game_quit_confirm)
            .setNegativeButton(R.string.focus_game_quit_continue, null)
            .setPositiveButton(R.string.focus_game_quit_exit) { _, _ ->
                quit = true
                finish()
            }
            .setOnDismissListener {
                if (!quit && wasStarted) task.start()
            }
            .show()
    }

    /**
     * Shows 3, 2, 1 in this container, one a second, then hides it and runs [onFinish].
     */
    @JvmName("showCountDownIn")
    fun FrameLayout.showCountDown(onFinish: () -> Unit) {
        countDownView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val text = TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 96f
            setTextColor(0xFFFFFFFF.toInt())
        }
        countDownView = text
        addView(text, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        visibility = View.VISIBLE
        fun tick(count: Int) {
            if (isFinishing || countDownView !== text) return
            if (count == 0) {
                removeView(text)
                countDownView = null
                visibility = View.GONE
                onFinish()
                return
            }
            text.text = count.toString()
            text.scaleX = 1.6f
            text.scaleY = 1.6f
            text.alpha = 1f
            text.animate().scaleX(1f).scaleY(1f).alpha(0.4f).setDuration(900L).start()
            postDelayed({ tick(count - 1) }, 1000L)
        }
        tick(3)
    }

    fun showCountDown(container: FrameLayout, onFinish: () -> Unit) = container.showCountDown(onFinish)

    /** Whether a colour game plays its sounds; the music button of [bindColourGame]'s bar turns them off and on. */
    var soundOn = true
        private set

    /** What [bindColourGame] subscribed, cleared with the screen. */
    val gameDisposables = CompositeDisposable()

    /**
     * The screen of a colour game around [session]: the bar (close, a music button and the time
     * left), the score in [score], the report once the session is done, and the in-progress
     * notification while it runs in the background.
     */
    fun bindColourGame(session: TrainTaskViewModel, navBar: FocusNavigationBar, score: TextView) {
        navBar.run {
            setRightButtonImgMode()
            setRightButtonVisibility(View.VISIBLE)
            setRightButtonColorFilter(Color.WHITE)
            replaceRightButton(R.drawable.focus_ic_music) {
                soundOn = !soundOn
                EventTracker.setVolume(if (soundOn) 1.0f else 0.0f)
                replaceRightButtonDrawable(if (soundOn) R.drawable.focus_ic_music else R.drawable.focus_ic_music_closed)
            }
            setLeftButtonColorFilter(Color.WHITE)
            replaceLeftButton(R.drawable.focus_ic_close) { onBackPressed() }
            setCenterVisibility(View.VISIBLE)
            setCenterContentWithColor("", Color.WHITE)
        }
        session.timeText.getValueSubject().subscribe { navBar.setCenterContent(it) }.addTo(gameDisposables)
        session.rewardCount.getValueSubject().subscribe {
            score.text = resources.getString(R.string.focus_challenge_score) + it
        }.addTo(gameDisposables)
        session.onStateChange().observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (it == HeadbandSession.SessionState.Done) uploadReport(lifecycleScope, session)
        }.addTo(gameDisposables)
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                if (session.isStarted()) FocusApp.instance.sendNotification(
                    NotificationData(this@FocusBaseGameActivity.javaClass, getString(R.string.focus_alternate_game_score_tips1), "", 0L, false)
                )
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                if (session.isStarted()) FocusApp.instance.removeDefaultNotification()
            }
        })
    }

    override fun onDestroy() {
        countDownView = null
        gameDisposables.clear()
        super.onDestroy()
    }
}
