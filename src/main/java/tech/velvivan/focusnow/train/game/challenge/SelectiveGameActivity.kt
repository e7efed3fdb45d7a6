package tech.velvivan.focusnow.train.game.challenge

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.focus.attention.HeadbandSession
import app.focus.attention.bindHeadbandGuide
import app.focus.attention.uploadReport
import app.notification.NotificationData
import app.train.game.ColorRandomViewModel
import app.util.EventTracker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import app.android.ui.addTo
import kotlinx.android.synthetic.main.focus_challenge_selective_game.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R

/**
 * Selective attention: a colour name is shown in a colour; the player answers whether the colour
 * is the one the word names.
 */
class SelectiveGameActivity : FocusBaseGameActivity() {

    private val viewModel: ColorRandomViewModel by viewModel()

    private val disposables = CompositeDisposable()

    private var musicEnable = true
        set(value) {
            field = value
            EventTracker.setVolume(if (value) 1.0f else 0.0f)
            nav_bar.replaceRightButtonDrawable(if (value) R.drawable.focus_ic_music else R.drawable.focus_ic_music_closed)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_challenge_selective_game)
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
        viewModel.colorName.getValueSubject().subscribe { tv_color_word.text = it }.addTo(disposables)
        viewModel.colorValue.getValueSubject().subscribe { tv_color_word.setTextColor(it) }.addTo(disposables)
        viewModel.rewardCount.getValueSubject().subscribe {
            qm_score.text = resources.getString(R.string.focus_challenge_score) + it
        }.addTo(disposables)
        viewModel.onStateChange().observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (it == HeadbandSession.SessionState.Done) uploadReport(lifecycleScope, viewModel)
        }.addTo(disposables)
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
        if (musicEnable) EventTracker.playSound(if (correct) 13 else 14)
        viewModel.pickNextColor()
    }

    override fun onBackPressed() {
        onBack(viewModel)
    }

    override fun onPause() {
        super.onPause()
        if (viewModel.isStarted()) {
            FocusApp.instance.sendNotification(
                NotificationData(SelectiveGameActivity::class.java, getString(R.string.focus_alternate_game_score_tips1), "", 0L, false)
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
