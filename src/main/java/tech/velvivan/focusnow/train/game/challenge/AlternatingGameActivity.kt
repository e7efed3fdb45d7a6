package tech.velvivan.focusnow.train.game.challenge

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import app.android.ui.addTo
import app.focus.attention.HeadbandSession
import app.focus.attention.bindHeadbandGuide
import app.focus.attention.uploadReport
import app.notification.NotificationData
import app.observable.ValueHolder
import app.train.game.ColorSequenceViewModel
import app.train.game.ColorSequenceViewModel.AnswerColor
import app.util.EventTracker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.focus_challenge_alternating_game.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R

/**
 * Alternating attention: a word is shown in an ink colour; the player taps the button painted in
 * that ink colour. The buttons swap colours every round.
 */
class AlternatingGameActivity : FocusBaseGameActivity() {

    private val viewModel: ColorSequenceViewModel by viewModel()

    private val disposables = CompositeDisposable()

    private var musicEnable = true
        set(value) {
            field = value
            EventTracker.setVolume(if (value) 1.0f else 0.0f)
            nav_bar.replaceRightButtonDrawable(if (value) R.drawable.focus_ic_music else R.drawable.focus_ic_music_closed)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_challenge_alternating_game)
        nav_bar.run {
            setRightButtonImgMode()
            setRightButtonVisibility(View.VISIBLE)
            setRightButtonColorFilter(Color.WHITE)
            replaceRightButton(R.drawable.focus_ic_music) { musicEnable = !musicEnable }
            setLeftButtonColorFilter(Color.WHITE)
            replaceLeftButton(R.drawable.focus_ic_close) { onBackPressed() }
            setCenterVisibility(View.VISIBLE)
            setCenterContentWithColor("", Color.WHITE)
        }
        viewModel.answerText.getValueSubject().subscribe { tv_color_word.text = it }.addTo(disposables)
        viewModel.answerColorValue.getValueSubject().subscribe { tv_color_word.setTextColor(it) }.addTo(disposables)
        bindButton(btn_red, viewModel.redButtonColor)
        bindButton(btn_yellow, viewModel.yellowButtonColor)
        bindButton(btn_blue, viewModel.blueButtonColor)
        viewModel.rewardCount.getValueSubject().subscribe {
            qm_score.text = resources.getString(R.string.focus_challenge_score) + it
        }.addTo(disposables)
        viewModel.onStateChange().observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (it == HeadbandSession.SessionState.Done) uploadReport(lifecycleScope, viewModel)
        }.addTo(disposables)
        viewModel.bindHeadbandGuide(this, this, tv_hint)
        showCountDown(fl_count) {
            viewModel.start()
        }
    }

    /** A button shows the colour the round gave its slot, named after that colour. */
    private fun bindButton(button: Button, color: ValueHolder<Int>) {
        color.getValueSubject().subscribe { argb ->
            button.setBackgroundColor(argb)
            colorOf(argb)?.let { button.text = if (viewModel.isIndex01) it.label else it.englishName }
        }.addTo(disposables)
        button.setOnClickListener {
            val answer = colorOf(color.requireValue()) ?: return@setOnClickListener
            if (viewModel.state != HeadbandSession.SessionState.Started) return@setOnClickListener
            val correct = viewModel.checkAnswer(answer)
            if (musicEnable) EventTracker.playSound(if (correct) 13 else 14)
            viewModel.initRound()
        }
    }

    private fun colorOf(argb: Int) = AnswerColor.values().firstOrNull { it.argb == argb }

    override fun onBackPressed() {
        onBack(viewModel)
    }

    override fun onPause() {
        super.onPause()
        if (viewModel.isStarted()) {
            FocusApp.instance.sendNotification(
                NotificationData(AlternatingGameActivity::class.java, getString(R.string.focus_alternate_game_score_tips1), "", 0L, false)
            )
        }
    }

    override fun onResume() {
        super.onResume()
        if (viewModel.isStarted()) FocusApp.instance.removeDefaultNotification()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
