/*
 * Displays a single FAQ entry. onCreate inflates the layout, then initView titles the nav bar with
 * the FAQ string. initView then reads a position from the launching intent and shows the question
 * and answer string resources stored at that index of GeneralQuestionAdapter's list.
 */
package tech.velvivan.focusnow.setting.ui.activity

import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.activity_general_question_detail.*
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.setting.faq.GeneralQuestionAdapter

class GeneralQuestionDetailActivity : BaseActivity() {
    override fun onInitData() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general_question_detail)

        initView()
    }

    private fun initView() {
        nav_bar.setLeftButtonOnClickListener { onBackClick(it) }
        nav_bar.setCenterContent(getString(R.string.setting_faq))
        intent?.let {
            // A missing extra falls back to position 0, the first question; a position outside the
            // list throws. Each entry destructures into a question and an answer string resource
            // ID.
            val (questionRes, answerRes) = GeneralQuestionAdapter.getQuestions()[it.getIntExtra(EXTRA_QUESTION_POSITION, 0)]
            title_question.text = getString(questionRes)
            answer.text = getString(answerRes)
        }
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    companion object {
        /**
         * Intent key under which callers pass the index of the question to show.
         */
        const val EXTRA_QUESTION_POSITION = "EXTRA_QUESTION_POSITION"
    }
}
