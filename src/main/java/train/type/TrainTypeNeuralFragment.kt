/*
 * Shows the intro page of a neural training level from the TrainLevel passed under the
 * "TrainLevel" argument key. onViewCreated fills the title, intro, rounded duration, scope and
 * guide image. It then picks the tv_voice text by stage count: the stage index for multi-stage
 * levels, otherwise the level name, with a fixed tip in tv_level_anchor.
 */
package train.type

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.android.ui.dp
import app.base.BaseFragment
import app.common2.AppConfig
import app.common2.formatMinutes
import app.common2.shouldShowGuide
import kotlinx.android.synthetic.main.fragment_train_neural_layout.*
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.model.TrainLevel
import kotlin.math.roundToInt

class TrainTypeNeuralFragment : BaseFragment() {

    override fun isPageTracked() = true

    override fun getPageName() = "train_nerve_intro_show"

    override fun getLayoutId(): Int = R.layout.fragment_train_neural_layout


    private val trainLevel: TrainLevel by lazy {
        // requireArguments throws if no arguments were set, and the cast throws if the value is
        // not a TrainLevel.
        requireArguments().getSerializable("TrainLevel") as TrainLevel
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        timber.log.Timber.d("TrainTypeNeuralFragment, onViewCreated")
        val trainLevel = trainLevel

        iv_guide.setBackgroundResource(R.drawable.bg_guide_neural)

        tv_title.text = trainLevel.title
        tv_training_title.text = trainLevel.title
        tv_training_sub_title.text = trainLevel.intro

        // Rounded from duration divided by 60, e.g. 90 gives 1.5 and shows 2.
        tv_music.text = (trainLevel.duration / 60f).roundToInt().toString()
        tv_minutes.text = formatMinutes(trainLevel.duration)

        tv_age.text = trainLevel.scope

        context?.let {
            tv_training_sub_title.setTextColor(ContextCompat.getColor(it, R.color.white))
        }

        val param = iv_guide.layoutParams as ConstraintLayout.LayoutParams
        param.marginStart = 20f.dp
        param.marginEnd = 20f.dp

        tv_index.text = "03"

        // A null totalStage counts as one stage; e.g. 3 takes the first branch and shows the
        // index, while null or 1 shows the level name. When AppConfig.isOverseas() is true, the
        // bare index is shown instead of the formatted string resource.
        if ((this.trainLevel.totalStage ?: 1) > 1) {
            tv_voice.text = if (!AppConfig.isOverseas()) getString(R.string.focus_stage_game_tips1,trainLevel.index) else trainLevel.index.toString()
        } else {
            tv_voice.text = trainLevel.level

            tv_level_anchor.text = context?.getString(R.string.focus_train_tip3)
        }
        if(!shouldShowGuide) {
            tv_index.visibility = View.GONE

            // Without the index, the title is anchored to both sides of the content area
            val titleParams = tv_title.layoutParams as ConstraintLayout.LayoutParams
            titleParams.leftToLeft = R.id.clContent
            titleParams.rightToRight = R.id.clContent
        }
    }


}
