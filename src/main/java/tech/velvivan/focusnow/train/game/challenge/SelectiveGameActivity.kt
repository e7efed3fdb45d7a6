package tech.velvivan.focusnow.train.game.challenge

import android.os.Bundle
import app.focus.attention.HeadbandSession
import app.focus.attention.bindHeadbandGuide
import app.train.game.ColorRandomViewModel
import app.util.EventTracker
import app.android.ui.addTo
import kotlinx.android.synthetic.main.focus_challenge_selective_game.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R

/**
 * Selective attention: a colour name is shown in a colour; the player answers whether the colour
 * is the one the word names.
 */
class SelectiveGameActivity : FocusBaseGameActivity() {

    private val viewModel: ColorRandomViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_challenge_selective_game)
        bindColourGame(viewModel, nav_bar, qm_score)
        viewModel.colorName.getValueSubject().subscribe { tv_color_word.text = it }.addTo(gameDisposables)
        viewModel.colorValue.getValueSubject().subscribe { tv_color_word.setTextColor(it) }.addTo(gameDisposables)
        btn_yes.setOnClickListener { answer(viewModel.randomPick) }
        btn_no.setOnClickListener { answer(!viewModel.randomPick) }
        viewModel.bindHeadbandGuide(this, this, tv_hint)
        showCountDown(fl_count) {
            viewModel.start()
            viewModel.pickNextColor()
        }
    }

    /** [correct] is whether the button pressed agrees with the shown word and colour. */
    private fun answer(correct: Boolean) {
        if (viewModel.state != HeadbandSession.SessionState.Started) return
        viewModel.adjustCounter(correct)
        viewModel.countAnswer(correct)
        if (soundOn) EventTracker.playSound(if (correct) 13 else 14)
        viewModel.pickNextColor()
    }

    override fun onBackPressed() {
        onBack(viewModel)
    }
}
