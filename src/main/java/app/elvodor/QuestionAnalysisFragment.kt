/*
 * Shows the analysis of a unit's questions only once every question has been answered. On view
 * creation it loads the questions from the repository into a cached list. It then shows one of
 * three states: one inflated item per question in a container, a no-answer state whose button
 * opens the practice screen, or an offline state when loading fails. The no-answer state sets a
 * pending flag, and onResume checks the answered count again so the cached questions appear when
 * the user returns with the unit complete.
 */
package app.elvodor

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.android.ui.setViewsVisible
import app.base.BaseFragment
import app.course.CourseRepository
import app.course.countAnsweredQuestions
import app.html.setHtmlText
import app.promote.viewmodel.FocusCourseVideoViewModel
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_question_analysis.*
import kotlinx.android.synthetic.main.item_question_analysis.view.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.Question
import tech.velvivan.focusnow.promote.activity.PracticeActivity

class QuestionAnalysisFragment : BaseFragment() {

    private val repository by inject<CourseRepository>()
    private val viewModel by viewModel<FocusCourseVideoViewModel>()
    private val unitCourse get() = viewModel.unitCourse

    private val questions = arrayListOf<Question>()

    override fun getLayoutId() = R.layout.fragment_question_analysis

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val data = repository.loadQuestions()

                questions.clear()
                questions.addAll(data)

                // Needs at least one answered question and a count equal to questionNumber. For
                // example, 5 of 5 shows the questions, while 3 of 5 or 0 of 0 shows the no-answer
                // state.
                if (unitCourse.countAnsweredQuestions() > 0 && unitCourse.countAnsweredQuestions() == unitCourse.questionNumber) {
                    showQuestions(data)
                } else {
                    // 去答题页面
                    showNoAnswerState()
                }
            } catch (ex: CancellationException) {
                // Rethrown so that cancelling the coroutine when the view is destroyed is not
                // caught below and shown as the offline state.
                throw ex
            } catch (ex: Throwable) {
                timber.log.Timber.e(ex)

                // 没网
                showOfflineState()
            }
        }
    }

    private val disposables = CompositeDisposable()

    @SuppressLint("SetTextI18n")
    private fun addQuestionView(index: Int, it: Question) {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_question_analysis, cs_container, false)

        // The first item hides its divider so the list does not start with a separator.
        if (index == 0) {
            itemView.divider.visibility = View.GONE
        }

        itemView.tv_body.setHtmlText(it.body)
        // Uses the body of the first answer marked correct, or empty text when no answer is marked
        // correct.
        itemView.tv_correct_answer.setHtmlText(it.answer.firstOrNull { it.correct }?.body ?: "")
        itemView.tv_explanation.setHtmlText(it.explanation)

        cs_container.addView(itemView)
    }

    private fun showNoAnswerState() {
        // Lets onResume render the cached questions after the user comes back from practice.
        showPending = true

        setViewsVisible(true, tv_continue_answer)
        setViewsVisible(false, sv)

        showEmptyState(R.drawable.no_answer, R.string.not_answer_done_hint)

        tv_continue_answer.setOnClickListener { openPractice(it) }
    }

    private var showPending = false

    private fun openPractice(view: View) {
        context?.apply {
            startActivity(Intent(this, PracticeActivity::class.java))
        }
    }

    private fun showEmptyState(imgRes: Int, textRes: Int) {
        setViewsVisible(true, iv_nothing, tv_tip)

        iv_nothing.setImageResource(imgRes)
        tv_tip.setText(textRes)
    }

    private fun showOfflineState() {
        setViewsVisible(false, sv, tv_continue_answer)

        showEmptyState(R.drawable.offline, R.string.no_network_hint)
    }

    private fun showQuestions(data: List<Question>) {
        setViewsVisible(false, iv_nothing, tv_tip, tv_continue_answer)
        setViewsVisible(true, sv)

        // Cleared first so that a repeated call, such as the one from onResume, does not add
        // duplicate items.
        cs_container.removeAllViews()

        for ((i, it) in data.withIndex()) {
            addQuestionView(i, it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    override fun onResume() {
        super.onResume()

        if (questions.isNotEmpty()) {
            // showPending is set only by the no-answer state, so this renders only after that
            // state. Resetting the flag stops it from rendering again on later resumes.
            if (unitCourse.countAnsweredQuestions() == unitCourse.questionNumber && showPending) {
                showPending = false
                showQuestions(questions)
            }
        }
    }
}
