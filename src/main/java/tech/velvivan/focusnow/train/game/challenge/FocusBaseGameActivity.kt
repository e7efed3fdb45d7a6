package tech.velvivan.focusnow.train.game.challenge

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.focus.attention.HeadbandSession
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity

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

    override fun onDestroy() {
        countDownView = null
        super.onDestroy()
    }
}
