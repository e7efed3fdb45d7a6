/*
 * Shows the intro page of an attention training level. It fills the title, intro, rounded
 * duration, level, scope and guide image from the TrainLevel passed in the fragment arguments
 * under the key "TrainLevel". All views are filled once in onViewCreated. When shouldShowGuide is
 * false, the index label is hidden and the title is re-anchored.
 */
package train.type

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.android.ui.dp
import app.base.BaseFragment
import app.common2.formatMinutes
import app.common2.shouldShowGuide
import kotlinx.android.synthetic.main.fragment_train_atten_layout.*
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.model.TrainLevel
import kotlin.math.roundToInt

class TrainTypeAttentionFragment : BaseFragment() {

    override fun isPageTracked() = true

    override fun getPageName() = "train_dimension_intro_show"

    override fun getLayoutId(): Int = R.layout.fragment_train_atten_layout

    /**
     * Read lazily on first use in onViewCreated, so the arguments must hold a TrainLevel under
     * this key by then; missing arguments or a value of another type throws.
     */
    private val trainLevel: TrainLevel by lazy {
        arguments!!.getSerializable("TrainLevel") as TrainLevel
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        timber.log.Timber.d("TrainTypeAttentionFragment, onViewCreated")

        tv_title.text = trainLevel.title

        tv_training_title.text = trainLevel.title
        tv_training_sub_title.text = trainLevel.intro

        iv_guide.setBackgroundResource(R.drawable.bg_guide_attention)

        context?.let {
            tv_training_sub_title.setTextColor(ContextCompat.getColor(it, R.color.colorTextBlack))
        }

        val param = iv_guide.layoutParams as ConstraintLayout.LayoutParams
        param.marginStart = 20f.dp

        // Duration divided by 60 and rounded to the nearest whole number, e.g. 450 gives 7.5 and
        // shows 8.
        tv_duration_attention.text =  (trainLevel.duration / 60f).roundToInt().toString()

        tv_level_attention.text = trainLevel.level

        tv_minutes.text = formatMinutes(trainLevel.duration)

        tv_age.text = trainLevel.scope

        tv_index.text = "02"
        if(!shouldShowGuide) {
            tv_index.visibility = View.GONE

            // Without the index, the title is anchored to both sides of the content area
            val titleParams = tv_title.layoutParams as ConstraintLayout.LayoutParams
            titleParams.leftToLeft = R.id.clContent
            titleParams.rightToRight = R.id.clContent
        }
    }
}
