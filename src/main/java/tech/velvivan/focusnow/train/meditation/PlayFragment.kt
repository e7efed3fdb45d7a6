package tech.velvivan.focusnow.train.meditation

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.base.BaseFragment
import app.focus.attention.HeadbandSession
import app.focus.attention.bindHeadbandContactGuide
import app.focus.attention.bindHeadbandGuide
import app.focus.attention.createDefaultRewardAnimator
import app.focus.attention.isTaskStarted
import app.focus.attention.launchWhileStarted
import app.focus.attention.observeTaskState
import app.focus.attention.uploadReport
import app.headband.HeadbandManager
import app.rxlife.subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.core.service.FocusMusicService
import train.session.TrainSessionViewModel
import java.io.File
import kotlin.math.roundToInt

/**
 * The meditation player of a relaxation course (type 1), opened by FocusTrainCourseActivity with
 * "play": it plays the course through FocusMusicService (the voice guide, or with the voice switched
 * off the course's music, over a background track that the music switch turns up or down), shows the
 * headband's attention and meditation and the guide's labels as the track reaches them, pauses with
 * the session, and uploads the result when the course's time is up.
 */
class PlayFragment : BaseFragment() {

    private val viewModel: TrainSessionViewModel by viewModel()

    private val hostActivity: FocusTrainCourseActivity
        get() = activity as FocusTrainCourseActivity

    /** The course file that the service was last told to play. */
    private var playing: File? = null

    override fun getLayoutId(): Int = R.layout.focus_fragment_play

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val hint = view.findViewById<TextView>(R.id.tv_hint)
        val reward = view.findViewById<TextView>(R.id.tv_reward)
        val rewardAnimator = createDefaultRewardAnimator(reward, hint)
        viewModel.timeText.observable().subscribe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.tv_time).text = it
        }
        viewModel.points.getSubject().subscribe(viewLifecycleOwner) {
            reward.text = "+$it"
            rewardAnimator.start()
        }
        HeadbandManager.attentionFlow.observeOn(AndroidSchedulers.mainThread()).subscribe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.tv_attention).text = it.roundToInt().toString()
        }
        HeadbandManager.signalQualityFlow.observeOn(AndroidSchedulers.mainThread()).subscribe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.tv_meditation).text = it.roundToInt().toString()
        }
        viewModel.observeTaskState {
            when (it) {
                HeadbandSession.SessionState.Started -> play(resume = true)
                HeadbandSession.SessionState.Paused -> command(FocusMusicService.ACTION_PAUSE)
                HeadbandSession.SessionState.Done -> {
                    command(FocusMusicService.ACTION_STOP)
                    requireActivity().uploadReport(lifecycleScope, viewModel)
                }
                else -> {}
            }
        }
        // The label of each second of the track, as the service counts the time it has played.
        viewModel.launchWhileStarted {
            lifecycleScope.launch {
                while (true) {
                    viewModel.getTimeLabelMap()[(FocusMusicService.playingTime / 1000).toInt()]?.let {
                        view.findViewById<TextView>(R.id.tv_label).text = it
                    }
                    delay(500)
                }
            }
        }
        viewModel.bindSession()
        viewModel.bindHeadbandGuide(this, requireContext(), hint)
        viewModel.bindHeadbandContactGuide(requireContext())
        viewModel.start()
    }

    override fun onResume() {
        super.onResume()
        val navBar = hostActivity.findViewById<FocusNavigationBar>(R.id.nav_bar)
        navBar.setCenterContentWithColor(viewModel.displayName(), Color.WHITE)
        navBar.setLeftButtonColorFilter(Color.WHITE)
        navBar.replaceLeftButton(R.drawable.focus_ic_back) { hostActivity.finish() }
        navBar.setRightButtonTextColorAndListener(getString(R.string.setting), {
            // A change of the switches applies to what plays once the popup closes.
            hostActivity.showPopupWindow { if (viewModel.isTaskStarted) play(resume = false) }
        }, Color.WHITE)
    }

    override fun onDestroy() {
        if (viewModel.isStarted()) command(FocusMusicService.ACTION_STOP)
        viewModel.destroy()
        super.onDestroy()
    }

    /**
     * Plays the course file that the voice switch picks, from its start when it is not the one the
     * service has (another file is only prepared after a stop); [resume] goes on with the same file
     * after a pause. The background track follows the music switch.
     */
    private fun play(resume: Boolean) {
        val file = if (hostActivity.voiceEnable) viewModel.getSecondResourceFile() else viewModel.getFirstResourceFile()
        if (file != playing) {
            if (playing != null) command(FocusMusicService.ACTION_STOP)
            playing = file
            command(FocusMusicService.ACTION_PLAY_MEDITATION)
        } else if (resume) {
            command(FocusMusicService.ACTION_PLAY_MEDITATION)
        }
        command(FocusMusicService.ACTION_BG_VOLUME)
    }

    private fun command(action: Int) {
        val context = context ?: return
        val course = viewModel.currentItem?.id ?: 0
        context.startService(Intent(context, FocusMusicService::class.java).putExtras(bundleOf(
            FocusMusicService.KEY_ACTION to action,
            FocusMusicService.KEY_IS_MEDITATION_GEN2 to true,
            FocusMusicService.KEY_URI to playing?.let { Uri.fromFile(it) },
            // the guide plays once, the music over and over
            FocusMusicService.KEY_LOOPING to !hostActivity.voiceEnable,
            FocusMusicService.KEY_INDEX to course % FocusMusicService.TRAIN_MEDITATION_BG_MUSIC_LIST.size,
            FocusMusicService.KEY_BG_VOLUME to if (hostActivity.musicBraveEnable) 1f else 0f
        )))
    }
}
