/*
 * Runs a multiple-choice quiz over the current course's questions from CourseRepository. It starts
 * at the position given by the count of answered questions. Each question becomes a row of option
 * views: a click selects an option and arms the continue button, a press submits it and reveals
 * right/wrong marks and the explanation, and a further press advances. Each submission uploads the
 * whole answer list, mirrors it into the course status, and on the first upload also fetches the
 * division. After the last question a reward is requested, a reward dialog is shown, and the
 * screen returns to FocusCourseVideoActivity.
 */
package tech.velvivan.focusnow.promote.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.lifecycleScope
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import app.android.ui.showToast
import app.coroutine.zip as runAll
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.common2.AppConfig
import tech.velvivan.focusnow.data.entity.Answer
import tech.velvivan.focusnow.data.entity.AnswerRecord
import tech.velvivan.focusnow.data.entity.Division
import tech.velvivan.focusnow.data.entity.Question
import tech.velvivan.focusnow.data.entity.QuestionAnswer
import tech.velvivan.focusnow.data.entity.TransactionResponse
import tech.velvivan.focusnow.data.entity.UnitCourse
import app.network.api.UserApi as UserServiceApi
import app.reward.dialog.showCourseReward
import app.course.CourseRepository
import app.course.countAnsweredQuestions
import app.html.setHtmlText
import app.di.RewardHelper
import tech.velvivan.focusnow.ui.dialog.CommonDialog
import app.util.EventTracker
import timber.log.Timber

class PracticeActivity : BaseActivity() {
    private val repo: CourseRepository by inject()
    private val questions: List<Question> by lazy { repo.requiredQuestions }
    private val course: UnitCourse by lazy { repo.requiredCourse }
    /**
     * Used as the starting question index, so a course with two saved answers opens on
     * questions[2].
     */
    private val answered: Int by lazy { course.countAnsweredQuestions() }
    private val userServiceApi: UserServiceApi by inject()
    /**
     * Seeded only from status entries whose isCorrect is set, with a null userAnswer stored as an
     * empty string; every upload resends this whole list.
     */
    private val answerRecordList: MutableList<AnswerRecord> by lazy {
        course.status.questionAnswers.filter { it.isCorrect != null }
            .map { AnswerRecord(it.questionId, it.userAnswer ?: "", it.isCorrect!!) }
            .toMutableList()
    }
    /**
     * Position of the question on screen; it reaches questions.size once the quiz is finished.
     */
    private var index = 0
    /**
     * Assigned inside uploadAnswer and read by showDoneView. showDoneView is reached only after
     * some uploadAnswer call has returned without throwing.
     */
    private lateinit var division: Division

    private val answerViews = ArrayList<View>()
    /**
     * The option flagged correct for the current question, or null if none is flagged;
     * showQuestion clears both fields.
     */
    private var correctView: View? = null
    private var correctAnswer: Answer? = null
    /**
     * Set as soon as a choice is submitted, before the upload finishes, which stops further option
     * clicks from changing the selection.
     */
    private var answerUploaded = false
    /**
     * True once the upload for the current question has succeeded, so onContinue can advance
     * without uploading again.
     */
    private var showAnswer = false
    private lateinit var answerRecord: AnswerRecord
    private val compositeDisposable = CompositeDisposable()

    override fun translucent(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        index = answered
        setContentView(R.layout.activity_practice)
        findViewById<TextView>(R.id.tv_exit).setOnClickListener {
            onExitClicked(it)
        }
        showQuestion(index)
    }

    private fun onExitClicked(view: View) {
        EventTracker.track(2)
        onBackPressed()
    }


    @SuppressLint("CheckResult")
    private fun initAnswerView(index: Int, answer: Answer, id: Int) {
        val view = LayoutInflater.from(this)
            .inflate(R.layout.item_answer, findViewById(R.id.ll_options), false)
        // The position maps to a letter label, e.g. position 2 gives "C"; this letter is also what
        // gets stored as the user's answer.
        val option = ('A' + index).toString()
        view.findViewById<TextView>(R.id.tv_option).text = option
        view.findViewById<TextView>(R.id.tv_body).setHtmlText(answer.body)
        // The background colour follows the view's selected state, so setting isSelected in
        // onOptionClicked is enough to highlight the chosen option.
        val drawable = GradientDrawable()
        drawable.setColor(
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
                intArrayOf(-0xc0901, -0x1) // 0xfff3f6ff, 0xffffffff
            )
        )
        view.background = drawable
        if (answer.correct) {
            correctView = view
            correctAnswer = answer
        }
        view.setOnClickListener { onOptionClicked(id, option, answer, view, it) }
        findViewById<LinearLayout>(R.id.ll_options).addView(view)
        answerViews.add(view)
    }

    private fun onOptionClicked(
        questionId: Int,
        option: String,
        answer: Answer,
        view: View,
        view1: View
    ) {
        EventTracker.track(1)
        // Both view parameters are the same clicked option. The continue listener is rebound on
        // each click so the latest choice is the one submitted.
        if (!answerUploaded) {
            answerViews.forEach { it.isSelected = false }
            view1.isSelected = true
            findViewById<Button>(R.id.btn_continue).isEnabled = true
            findViewById<Button>(R.id.btn_continue)
                .setOnClickListener { submitAnswer(questionId, option, answer, view, it) }
        }
    }

    private fun submitAnswer(
        questionId: Int,
        option: String,
        answer: Answer,
        view: View,
        view1: View
    ) {
        EventTracker.track(1)
        // Correctness is taken from the local answer data and stored as 1 or 0.
        answerRecord = AnswerRecord(questionId, option, if (answer.correct) 1 else 0)
        // The index is captured so that an upload finishing after the user has moved on cannot
        // mark a later question as already uploaded.
        val questionIndex = index
        lifecycleScope.launch {
            try {
                uploadAnswer(answerRecord)
                if (index == questionIndex) showAnswer = true
            } catch (e: Throwable) {
                Timber.e(e, "upload answer failed")
            }
        }
        // The result is shown at once without waiting for the upload; if the upload fails,
        // onContinue retries it.
        answerUploaded = true
        if (answer.correct) {
            findViewById<ImageView>(R.id.iv_correct).visibility = View.VISIBLE
            // The tick is aligned with the chosen row; in the wrong case below, the cross is
            // aligned instead and the tick moves to the correct row.
            findViewById<ImageView>(R.id.iv_correct).toCenterVertical(view, 0f)
            findViewById<TextView>(R.id.tv_correct).visibility = View.GONE
            findViewById<TextView>(R.id.tv_hint_title).setText(R.string.hide_tip)
        } else {
            findViewById<ImageView>(R.id.iv_wrong).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_wrong).toCenterVertical(view, 0f)
            findViewById<TextView>(R.id.tv_hint_title).setText(R.string.correct_answer)
            correctAnswer?.let {
                findViewById<TextView>(R.id.tv_correct).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_correct).setHtmlText(it.body)
            }
            correctView?.let {
                findViewById<ImageView>(R.id.iv_correct).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_correct).toCenterVertical(it, 0f)
            }
        }
        findViewById<LinearLayout>(R.id.ll_hint).visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_continue).setText(R.string.go)
        // From here the button advances instead of submitting.
        findViewById<Button>(R.id.btn_continue).setOnClickListener { onGoClicked(it) }
    }

    private fun onGoClicked(view: View) {
        EventTracker.track(1)
        onContinue()
    }

    private fun internalBack() {
        // Returns to the video screen with type 1 in the extras and finishes this activity so it
        // leaves the back stack.
        val intent = Intent(this, FocusCourseVideoActivity::class.java)
        intent.putExtras(bundleOf("type" to 1))
        startActivity(intent)
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        finish()
    }

    @SuppressLint("CheckResult")
    private fun onContinue() {
        // If the background upload already succeeded, the quiz moves on. Otherwise the upload is
        // retried with the button disabled to block repeated presses. On failure the button is
        // re-enabled, a toast is shown and the quiz stays on the current question.
        if (index < questions.size) {
            if (showAnswer) {
                showNext()
            } else {
                findViewById<Button>(R.id.btn_continue).isEnabled = false
                lifecycleScope.launch {
                    try {
                        uploadAnswer(answerRecord)
                        findViewById<Button>(R.id.btn_continue).isEnabled = true
                        showAnswer = true
                        showNext()
                    } catch (e: Throwable) {
                        Timber.e(e, "upload answer failed")
                        findViewById<Button>(R.id.btn_continue).isEnabled = true
                        showToast(getString(R.string.upload_answer_record_error))
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showDoneView() {
        lifecycleScope.launch {
            // If the reward call fails, a fallback response with value 0 is used so the completion
            // dialog still appears.
            val reward: TransactionResponse = try {
                RewardHelper.transaction("ELEVATE_ST_OC_COMPL")
            } catch (e: Throwable) {
                Timber.e(e, "reward error")
                TransactionResponse("", 0, System.currentTimeMillis(), "ELEVATE_ST_OC_COMPL")
            }
            this@PracticeActivity.showCourseReward(
                division,
                course.courseName,
                repo.getCurrentIndex(),
                reward.value
            ) {
                // Closing the reward dialog leaves the quiz the same way as the exit dialog does.
                internalBack()
            }
        }
    }

    private fun showNext() {
        // With 5 questions, advancing from index 4 makes index 5, which equals the size and ends
        // the quiz.
        ++index
        if (index == questions.size) {
            showDoneView()
        } else {
            showQuestion(index)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showQuestion(index: Int) {
        // All per-question flags, buttons and marks are reset here before the new options are
        // built, so each question starts unanswered.
        val q = questions[index]
        findViewById<TextView>(R.id.tv_question).setHtmlText(q.body)
        findViewById<LinearLayout>(R.id.ll_options).removeAllViews()
        correctView = null
        correctAnswer = null
        answerUploaded = false
        showAnswer = false
        findViewById<Button>(R.id.btn_continue).isEnabled = false
        findViewById<Button>(R.id.btn_continue).setText(R.string.commit)
        findViewById<LinearLayout>(R.id.ll_hint).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_correct).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_wrong).visibility = View.GONE

        findViewById<TextView>(R.id.tv_hint_content).setHtmlText(q.explanation)
        answerViews.clear()
        // Each option receives the question id, which later keys the answer record.
        q.answer.forEachIndexed { i, a ->
            initAnswerView(i, a, q.id)
        }
    }

    private fun View.toCenterVertical(targetView: View, offset: Float) {
        // The placement waits for the pre-draw pass so both heights are measured. For example, a
        // target at y 100 with height 80 and an icon 40 high gives y = 100 + 20 = 120.
        OneShotPreDrawListener.add(this) {
            y = targetView.y + (targetView.height - height) / 2f + offset
        }
    }

    private suspend fun uploadAnswer(record: AnswerRecord) {
        // Any earlier record for the same question is replaced, which keeps at most one record per
        // question in the list sent to the server.
        answerRecordList.removeAll { it.questionId == record.questionId }
        answerRecordList.add(record)
        runAll(
            {
                // The course status is changed only after submitAnswers returns, so a failed
                // submit leaves the status as it was, while answerRecordList already holds the new
                // record.
                repo.submitAnswers(answerRecordList)
                course.status.questionAnswers.removeAll { it.questionId == record.questionId }
                course.status.questionAnswers.add(
                    QuestionAnswer(
                        record.questionId,
                        record.isCorrect,
                        record.userAnswer
                    )
                )
            },
            {
                // the division is only fetched once, on the first upload
                if (!::division.isInitialized) {
                    // A null division throws here; the callers' catch blocks treat that the same
                    // as a failed upload.
                    division = userServiceApi.getDivision(AppConfig.authorizationHeader)!!
                }
            }
        )
    }

    override fun onBackPressed() {
        // The exit text at the top also routes here, so every way out asks for confirmation first.
        // Exit goes to the video screen, and cancel only closes the dialog.
        CommonDialog(this@PracticeActivity)
            .setTitleRes(R.string.confirm_exit)
            .setLeftButtonRes(R.string.exit) {
                internalBack()
            }
            .setRightButtonRes(R.string.dialog_cancel) {}
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }
}
