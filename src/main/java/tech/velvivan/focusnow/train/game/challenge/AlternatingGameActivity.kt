/*
 * Runs the alternating colour game. The view model's word, ink and three button colours reach the
 * views through subscriptions kept in gameDisposables. Each press is checked against the colour
 * its button shows at that moment. The base class's countdown starts the session, bindColourGame
 * handles the bar, score, report and notifications, and back presses go through onBack.
 */
package tech.velvivan.focusnow.train.game.challenge

import android.os.Bundle
import android.widget.Button
import app.android.ui.addTo
import app.focus.attention.HeadbandSession
import app.focus.attention.bindHeadbandGuide
import app.observable.ValueHolder
import app.train.game.ColorSequenceViewModel
import app.train.game.ColorSequenceViewModel.AnswerColor
import app.util.EventTracker
import kotlinx.android.synthetic.main.focus_challenge_alternating_game.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R

/**
 * Alternating attention: a word is shown in an ink colour; the player taps the button painted in
 * that ink colour. The buttons swap colours every round.
 */
class AlternatingGameActivity : FocusBaseGameActivity() {

    private val viewModel: ColorSequenceViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_challenge_alternating_game)
        bindColourGame(viewModel, nav_bar, qm_score)
        viewModel.answerText.getValueSubject().subscribe { tv_color_word.text = it }.addTo(gameDisposables)
        viewModel.answerColorValue.getValueSubject().subscribe { tv_color_word.setTextColor(it) }.addTo(gameDisposables)
        bindButton(btn_red, viewModel.redButtonColor)
        bindButton(btn_yellow, viewModel.yellowButtonColor)
        bindButton(btn_blue, viewModel.blueButtonColor)
        viewModel.bindHeadbandGuide(this, this, tv_hint)
        showCountDown(fl_count) {
            viewModel.start()
        }
    }

    /** A button shows the colour the round gave its slot, named after that colour. */
    private fun bindButton(button: Button, color: ValueHolder<Int>) {
        color.getValueSubject().subscribe { argb ->
            button.setBackgroundColor(argb)
            // A colour not found in AnswerColor repaints the button but leaves its old text;
            // isIndex01 picks label over englishName.
            colorOf(argb)?.let { button.text = if (viewModel.isIndex01) it.label else it.englishName }
        }.addTo(gameDisposables)
        button.setOnClickListener {
            // The slot's colour is read at press time, so a press follows the current round's
            // swap; an unknown colour ignores the press.
            val answer = colorOf(color.requireValue()) ?: return@setOnClickListener
            // Presses during the countdown, during a pause or after the end are dropped.
            if (viewModel.state != HeadbandSession.SessionState.Started) return@setOnClickListener
            val correct = viewModel.checkAnswer(answer)
            viewModel.countAnswer(correct)
            if (soundOn) EventTracker.playSound(if (correct) 13 else 14)
            viewModel.initRound()
        }
    }

    /**
     * The first AnswerColor whose argb matches exactly, or null.
     */
    private fun colorOf(argb: Int) = AnswerColor.values().firstOrNull { it.argb == argb }

    override fun onBackPressed() {
        onBack(viewModel)
    }
}
