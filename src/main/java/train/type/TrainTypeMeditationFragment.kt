/*
 * Shows the intro page of a meditation training level and binds three switches to settings held by
 * the hosting FocusTrainCourseActivity. onViewCreated calls setupViewsAndValues, which fills texts
 * from the TrainLevel argument and adjusts the guide margins and title anchoring. It then copies
 * the activity's voice, music and offline flags into the switches. Only after that does it attach
 * listeners that write each change back to the activity and record a tracking action.
 */
package train.type

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.android.ui.dp
import app.base.BaseFragment
import app.common2.formatMinutes
import app.common2.shouldShowGuide
import app.reward.analytics.trackAction
import kotlinx.android.synthetic.main.fragment_train_meditation_layout.*
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.meditation.FocusTrainCourseActivity
import tech.velvivan.focusnow.train.model.TrainLevel

class TrainTypeMeditationFragment : BaseFragment() {

    override fun isPageTracked() = true
    override fun getPageName() = "train_brainRelax_intro_show"

    override fun getLayoutId(): Int = R.layout.fragment_train_meditation_layout


    private val trainLevel: TrainLevel by lazy {
        arguments!!.getSerializable("TrainLevel") as TrainLevel
    }

    /**
     * The cast throws on first use if the fragment is hosted by any other activity type.
     */
    private val courseActivity: FocusTrainCourseActivity by lazy {
        activity as FocusTrainCourseActivity
    }

    @SuppressLint("SetTextI18n")
    private fun setupViewsAndValues() {
        tv_index.text = "01"
        tv_title.text = trainLevel.title
        tv_minutes.text = formatMinutes(trainLevel.duration)
        tv_training_title.text = trainLevel.title
        tv_training_sub_title.text = trainLevel.intro
        iv_guide.setBackgroundResource(R.drawable.bg_guide_meditation)

        val param = iv_guide.layoutParams as ConstraintLayout.LayoutParams
        param.marginStart = 20f.dp
        param.marginEnd = 20f.dp

        if(!shouldShowGuide) {
            tv_index.visibility = View.GONE

            // Without the index, the title is anchored to both sides of the content area
            val titleParams = tv_title.layoutParams as ConstraintLayout.LayoutParams
            titleParams.leftToLeft = R.id.clContent
            titleParams.rightToRight = R.id.clContent
        }

        // Initial states are set before the listeners below are attached, so restoring them
        // neither writes back to the activity nor records a tracking action.
        sc_voice_anchor.setChecked(courseActivity.voiceEnable)
        sc_music_anchor.setChecked(courseActivity.musicBraveEnable)
        sc_offline_anchor.setChecked(courseActivity.offlinePaused)

        // Each listener stores the new state on the activity rather than in this fragment, so a
        // recreated view picks it up again when setupViewsAndValues runs.
        sc_voice_anchor.setOnCheckedChangeListener {
            courseActivity.voiceEnable = it
            trackAction(requireContext(),"meditationStartPage_VoiceSwitch_click")
        }
        sc_music_anchor.setOnCheckedChangeListener {
            courseActivity.musicBraveEnable = it
            trackAction(requireContext(),"meditationStartPage_musicAdjustSwitch_click")
        }
        sc_offline_anchor.setOnCheckedChangeListener {
            courseActivity.offlinePaused = it
            trackAction(requireContext(),"meditationStartPage_offlineStopSwitch_click")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        timber.log.Timber.d("TrainTypeMeditationFragment, onViewCreated")
        setupViewsAndValues()
    }
}
