/*
 * Backs the evaluation screens. It holds the question list and the evaluation result in
 * ValueHolders that callers read. Each public method launches a suspend API call in
 * viewModelScope, sending the authorization header from AppConfig. A success writes the response
 * into the matching holder. A failure first runs the caller's onError, if the method takes one,
 * and then showError. viewModelScope cancels calls still pending when the ViewModel is cleared.
 */
package evaluation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.media.player.ErrorHandler
import app.network.api.EvaluationApi
import app.common2.AppConfig
import app.observable.ValueHolder
import app.android.ui.AndroidUtils
import app.context.AppUtils2 as AppUtils
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.model.AnswerRecord
import tech.velvivan.focusnow.train.model.Evaluation
import tech.velvivan.focusnow.train.model.EvaluationData
import tech.velvivan.focusnow.train.model.Question
import timber.log.Timber

class EvaluateViewModel(private val evaluateService: EvaluationApi) : ViewModel() {

    private val disposables = CompositeDisposable()

    val questions = ValueHolder(listOf<Question>())

    val preEvaluation = ValueHolder(Evaluation(0, 0, 0, 0, 0))

    val postEvaluation = ValueHolder(Evaluation(0, 0, 0, 0, 0))

    /**
     * Starts from the zeroed pre and post values with empty strings. Responses replace it whole
     * and never update preEvaluation or postEvaluation.
     */
    val evaluationData = ValueHolder(EvaluationData(preEvaluation.requireValue(), postEvaluation.requireValue(), "", ""))


    /**
     * ErrorHandler handles the error first; the generic toast shows only when it returns false.
     */
    private fun showError(e: Throwable) {
        Timber.e(e)
        if (!ErrorHandler.handleError(e)) {
            AndroidUtils.showToast(AppUtils.getApplication(), AppUtils.getApplication().getString(R.string.data_request_error))
        }
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    /**
     * On failure the caller's onError runs before the error is logged and shown.
     */
    fun evaluateAfterPlan(onError: () -> Unit) {
        viewModelScope.launch {
            try {
                val evaluate = evaluateService.getEvaluationPlan(AppConfig.getAuthorizationHeader())
                evaluationData.value = evaluate
            } catch (e: Throwable) {
                onError()
                showError(e)
            }
        }
    }

    fun loadQuestions() {
        viewModelScope.launch {
            try {
                val questionList = evaluateService.getQuestionList(AppConfig.getAuthorizationHeader())
                questions.value = questionList
            } catch (e: Throwable) {
                showError(e)
            }
        }
    }

    /**
     * Answers are logged at info level before sending. The returned evaluation replaces
     * evaluationData just as evaluateAfterPlan does.
     */
    fun submitAnswers(answers: List<AnswerRecord>, onError: () -> Unit) {
        Timber.i("submit  answer:$answers")
        viewModelScope.launch {
            try {
                val evaluate = evaluateService.submitEvaluation(AppConfig.getAuthorizationHeader(),answers)
                evaluationData.value = evaluate
            } catch (e: Throwable) {
                onError()
                showError(e)
            }
        }
    }
}
