/*
 * Hosts the evaluation flow: a navigation graph of evaluation fragments, the per-question answers,
 * and a shared navigation bar that is reconfigured for whichever fragment is passed to initRouter.
 * Each emission of the view model's question stream replaces questionList and questionOptionList
 * and resizes answerList to one blank entry per question. Fragments read and write answers by
 * index through the answer and current-question accessors. submitEvaluationRecord pairs each
 * answer with the question at the same index before passing them to the view model. When started
 * with isNextPlant, question loading is skipped and the result fragment opens directly.
 */
package tech.velvivan.focusnow.evaluation.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.navigation.NavController
import app.base.BaseFragment
import evaluation.viewmodel.EvaluateViewModel as FocusEvaluateViewModel
import app.common2.findNavController
import app.rxlife.subscribe
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.evaluation.fragment.FocusEvaluateLeanDurationFragment
import tech.velvivan.focusnow.evaluation.fragment.FocusEvaluateResultFragment
import tech.velvivan.focusnow.evaluation.fragment.FocusEvaluateTrainPlanFragment
import tech.velvivan.focusnow.evaluation.fragment.FocusEvaluationDayCountFragment
import tech.velvivan.focusnow.evaluation.fragment.FocusStartEvaluateFragment
import tech.velvivan.focusnow.train.model.AnswerRecord
import tech.velvivan.focusnow.train.model.Option
import tech.velvivan.focusnow.train.model.Question

class FocusEvaluationActivity : BaseActivity() {
    private lateinit var navController: NavController
    /**
     * Index into both questionList and answerList for the question being shown; back navigation
     * lowers it but never leaves it below 0.
     */
    private var currentFinishedQuestionId: Int = 0
    /**
     * Kept the same length as questionList by resetAnswerList, so answers are addressed by
     * question position, not question id.
     */
    private var answerList = arrayListOf<String>()
    var questionList = arrayListOf<Question>()
    var questionOptionList = arrayListOf<List<Option>>()
    var isNextPlant = false
    val evaluateViewModel by viewModel<FocusEvaluateViewModel>()

    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_evaluation)
        // Defaults to false when the extra is absent, which starts the normal question flow.
        isNextPlant = intent.getBooleanExtra("isNextPlant", false)
        navController = findNavController(R.id.evaluate_nav_host_fragment)
        // The graph must be set before the navigate call below, which targets a destination inside
        // it.
        navController.setGraph(R.navigation.evaluate_nav_graph)
        if (isNextPlant) {
            navController.navigate(R.id.focusEvaluateResultFragment)
        } else {
            evaluateViewModel.loadQuestions()
        }
        // onError is empty, so a failed load leaves the lists unchanged.
        evaluateViewModel.questions.observable()
            .subscribe(this, onError = {}, onNext = {
                questionList.clear()
                questionOptionList.clear()
                it.forEach { question ->
                    questionList.add(question)
                    questionOptionList.add(question.options)
                    // This runs once per question, so only the last call matters: with 3 questions
                    // it ends with 3 blank answers. Any answers already given are discarded on
                    // every emission.
                    resetAnswerList()
                }
            })
    }

    /**
     * A null fragment closes the activity. Each known fragment type gets its own left-button
     * handler and bar layout, and any other type leaves the bar as it was.
     */
    fun initRouter(navFragment: BaseFragment?) {
        if (navFragment == null) {
            finish()
        } else if (navFragment is FocusStartEvaluateFragment) {
            findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
                this.replaceLeftButton(R.drawable.focus_ic_close) {
                    onStartFragmentNextClick(navFragment, it)
                }
                this.setCenterVisibility(View.INVISIBLE)
                this.setRightButtonVisibility(View.INVISIBLE)
            }
        } else if (navFragment is FocusEvaluateLeanDurationFragment) {
            findViewById<FocusNavigationBar>(R.id.nav_bar).setCenterVisibility(View.INVISIBLE)
            findViewById<FocusNavigationBar>(R.id.nav_bar).replaceLeftButton(R.drawable.focus_ic_back) {
                onLeanDurationBackClick(navFragment, it)
            }
            // Shows the progress counter for the question index kept in this activity.
            updateStepProgress(currentFinishedQuestionId)
        } else if (navFragment is FocusEvaluateResultFragment) {
            findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
                this.replaceLeftButton(R.drawable.focus_ic_close) {
                    onResultCloseClick(navFragment, it)
                }
                this.setRightButtonVisibility(View.INVISIBLE)
                // The button stays hidden here; only its text, style and click handler are
                // prepared.
                this.setRightButtonTextAndListener(
                    this.resources.getString(R.string.eva_re_evaluate)) {
                        onReEvaluateClick(it)
                    }
                this.setRightButtonTextStyle(R.color.focusColor6, 12.0f)
                this.setRightTextClickable(true)
            }
        } else if (navFragment is FocusEvaluateTrainPlanFragment) {
            findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
                this.replaceLeftButton(R.drawable.focus_ic_close) {
                    onTrainPlanNextClick(navFragment, it)
                }
                this.setRightButtonVisibility(View.INVISIBLE)
            }
        } else if (navFragment is FocusEvaluationDayCountFragment) {
            findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
                this.replaceLeftButton(R.drawable.focus_ic_close) {
                    onCloseClick(it)
                }
                this.setCenterVisibility(View.INVISIBLE)
                this.setRightButtonVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * The close button delegates to the fragment's own back handling.
     */
    private fun onStartFragmentNextClick(navFragment: BaseFragment, it: View) {
        (navFragment as FocusStartEvaluateFragment).onBackPressed()
    }

    private fun onTrainPlanNextClick(navFragment: BaseFragment, it: View) {
        (navFragment as FocusEvaluateTrainPlanFragment).onBackPressed()
    }

    private fun onCloseClick(it: View) {
        finish()
    }

    private fun onResultCloseClick(navFragment: BaseFragment, it: View) {
        (navFragment as FocusEvaluateResultFragment).onBackPressed()
    }

    private fun onReEvaluateClick(it: View) {
        // After a plan, re-evaluation is requested from the server. Otherwise the questionnaire is
        // restarted locally.
        if (isNextPlant) {
            // On failure, show the network error view instead of the content
            evaluateViewModel.evaluateAfterPlan {
                // On error, the content is swapped for the network error view.
                findViewById<ScrollView>(R.id.sv_content).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.ll_net_error_view).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_wait_view).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tv_next_step).visibility = View.INVISIBLE
            }
        } else {
            setCurrentQuestId(0)
            // Passing false keeps the start fragment on the stack and removes everything above it.
            navController.popBackStack(R.id.focusStartEvaluateFragment, false)
            resetAnswerList()
        }
    }

    private fun onLeanDurationBackClick(navFragment: BaseFragment, it: View) {
        // Example: at index 2, this moves to 1, shows "2/N" and reloads question 1 with its saved
        // answer. At index 0 it drops to -1, is clamped back to 0, and the fragment handles the
        // back step itself.
        currentFinishedQuestionId--
        if (currentFinishedQuestionId < 0) {
            currentFinishedQuestionId = 0
            (navFragment as FocusEvaluateLeanDurationFragment).onBackPressed()
        } else {
            updateStepProgress(currentFinishedQuestionId)
            val leanDurationFragment = (navFragment as FocusEvaluateLeanDurationFragment)
            leanDurationFragment.updateOptionList(
                currentFinishedQuestionId,
                answerList[currentFinishedQuestionId]
            )
        }
    }

    fun updateStepProgress(currentId: Int) {
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            this.setCenterVisibility(View.INVISIBLE)
            this.setRightButtonTextStyle(R.color.focusTextColor1, 18.0f)
            // The index is zero-based, so index 0 of 5 questions shows "1/5".
            this.setRightButtonToText("${currentId + 1}/${questionList.size}")
        }
    }

    fun getAnswerList(): ArrayList<String> {
        // Returns the live list, not a copy, so callers' changes affect later submissions.
        return answerList
    }

    fun getCurrentQuestId(): Int {
        return currentFinishedQuestionId
    }

    fun setCurrentQuestId(id: Int) {
        currentFinishedQuestionId = id
    }

    fun resetAnswerList() {
        answerList.clear()
        if (questionList.size > 0) {
            // The inclusive range adds exactly questionList.size blanks; the guard skips the loop
            // when there are no questions.
            for (i in 1..questionList.size) {
                answerList.add("")
            }
        }
    }

    fun setAnswerList(questionId: Int, answerType: String) {
        // questionId is a position in answerList, so it must be below its size or the write
        // throws.
        answerList[questionId] = answerType
    }

    fun submitEvaluationRecord(onError: () -> Unit) {
        val answerRecords = arrayListOf<AnswerRecord>()
        // Relies on answerList and questionList having equal length, so each answer maps to the
        // question at the same position.
        getAnswerList().forEachIndexed { index, answerType ->
            answerRecords.add(
                AnswerRecord(
                    questionId = questionList[index].id,
                    answer = answerType
                )
            )
        }
        evaluateViewModel.submitAnswers(answerRecords, onError)
    }

    fun evaluationAfterPlan(onError: () -> Unit) {
        // Same server call as re-evaluation; the caller supplies its own error handling.
        evaluateViewModel.evaluateAfterPlan(onError)
    }
}
