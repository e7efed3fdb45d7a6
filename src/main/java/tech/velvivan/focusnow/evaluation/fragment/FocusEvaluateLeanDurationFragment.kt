/*
 * Steps through the host activity's question list one question at a time. Each question's options
 * are shown in a list, and the chosen option's label is recorded as the answer. The fragment keeps
 * its own question index and selected label, and passes the index to the activity through
 * setCurrentQuestId and updateStepProgress when it moves within the list. The next button stores
 * the answer and advances, going to the result screen after the last question. Back steps the
 * index down and restores the stored answer, or pops this screen when leaving the first question.
 */
package tech.velvivan.focusnow.evaluation.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.base.BaseFragment
import focus.evaluate.nav.EvaluateLeanDurationDirections
import tech.velvivan.focusnow.evaluation.activity.FocusEvaluationActivity
import tech.velvivan.focusnow.train.model.Option
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener

class FocusEvaluateLeanDurationFragment : BaseFragment() {
    /**
     * Index of the question on screen. The next handler increments it before saving, so it briefly
     * points one past the answered question.
     */
    private var currentFinishedQuestionId: Int = 0
    private lateinit var hostActivity: FocusEvaluationActivity
    override fun isBackPressEnabled() = true

    /**
     * Label of the chosen option for the shown question. An empty string means nothing is chosen,
     * which keeps the next button disabled.
     */
    private var selectedOptionType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the fragment is placed in any other activity.
        hostActivity = activity as FocusEvaluationActivity
    }

    private lateinit var questionTitle: TextView
    private lateinit var next_btn: TextView

    private fun initView() {
        currentFinishedQuestionId = hostActivity.getCurrentQuestId()
        next_btn = requireView().findViewById(R.id.btn_start_evaluate)
        questionTitle = requireView().findViewById(R.id.tv_start_evaluate_title)
        // Stays disabled until an option is picked, unless updateOptionList is given a non-empty
        // stored answer.
        next_btn.isEnabled = false

        view?.findViewById<RecyclerView>(R.id.rv_evaluate_duration_list)!!.layoutManager =
                LinearLayoutManager(activity)
        updateOptionList(hostActivity.getCurrentQuestId(), selectedOptionType)
        hostActivity.initRouter(this)
        next_btn.setOnClickListener {
            currentFinishedQuestionId++
            next_btn.isEnabled = false
            // The index was already incremented, so the answer goes under index - 1. For example,
            // on question 0 the index becomes 1 and the answer is saved in slot 0.
            hostActivity.setAnswerList(currentFinishedQuestionId - 1, selectedOptionType)
            // With 5 questions, answering index 4 makes the index 5, which exceeds size - 1 = 4,
            // so the result screen opens.
            if (currentFinishedQuestionId > hostActivity.questionList.size - 1) {
                NavHostFragment.findNavController(this)
                        .navigate(
                                EvaluateLeanDurationDirections
                                        .toEvaluateResult()
                        )
            } else {
                hostActivity.setCurrentQuestId(currentFinishedQuestionId)
                hostActivity.updateStepProgress(currentFinishedQuestionId)
                questionTitle.text = hostActivity.questionList[currentFinishedQuestionId].title
                // Cleared so the new question starts with no highlighted option and a disabled
                // next button.
                selectedOptionType = ""
                updateOptionList(currentFinishedQuestionId, selectedOptionType)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // For example, going back from question 2 moves to 1 and redraws it with the answer saved
        // for slot 1.
        currentFinishedQuestionId--
        if (currentFinishedQuestionId < 0) {
            // Already at the first question: leave this screen
            currentFinishedQuestionId = 0
            NavHostFragment.findNavController(this).popBackStack()
        } else {
            hostActivity.setCurrentQuestId(currentFinishedQuestionId)
            hostActivity.updateStepProgress(currentFinishedQuestionId)
            updateOptionList(currentFinishedQuestionId, hostActivity.getAnswerList()[currentFinishedQuestionId])
        }
    }

    fun updateOptionList(currentQuestionId: Int, selectedType: String) {
        // Returns without changes when the view or list is absent, such as before onViewCreated or
        // after the view is destroyed.
        val view = view ?: return
        view.findViewById<RecyclerView>(R.id.rv_evaluate_duration_list) ?: return
        currentFinishedQuestionId = currentQuestionId
        questionTitle.text = hostActivity.questionList[currentFinishedQuestionId].title
        selectedOptionType = selectedType
        // A restored non-empty answer lets the user continue without choosing again.
        next_btn.isEnabled = !TextUtils.isEmpty(selectedType)
        val options = hostActivity.questionOptionList[currentQuestionId]
        view.findViewById<RecyclerView>(R.id.rv_evaluate_duration_list).adapter =
                ItemAdapter<Option>(
                        R.layout.focus_evaluate_duration_item_layout,
                        onBind = { holder, it -> with(holder) {
                            containerView?.findViewById<TextView>(R.id.tv_evaluate_item)!!.text = it.content

                            containerView?.findViewById<TextView>(R.id.tv_evaluate_item)!!
                                    .setTextColor(
                                            ContextCompat.getColor(FocusApp.getAppContext(),
                                                    if (hostActivity.questionOptionList[currentQuestionId][adapterPosition].label == selectedOptionType)
                                                        R.color.colorPrimaryGreen
                                                    else
                                                        R.color.colorTextPrimary
                                            )
                                    )
                        } }
                ).setOnCreate { holder, _ -> with(holder) {
                    setItemClickListener(containerView?.findViewById<View>(R.id.tv_evaluate_item)!!) {
                        val type = hostActivity.questionOptionList[currentQuestionId][adapterPosition].label
                        // Clicking the current choice does nothing. A new choice rebinds every
                        // row, which clears the old highlight.
                        if (selectedOptionType != type) {
                            selectedOptionType = type
                            adapter.notifyDataSetChanged()
                            next_btn.isEnabled = true
                        }
                    }
                } }.apply { submitList(options) }
    }

    override fun getLayoutId(): Int = R.layout.focus_fragment_evaluate_duation_layout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs here because it looks up views through requireView, which needs the view
        // created.
        initView()
    }

}
