/*
 * RecyclerView adapter that lists fixed FAQ titles. QUESTIONS holds pairs of (title, answer)
 * string resources, and only the title of each pair is bound into a row. A tap reports the row
 * position to OnQuestionClickListener. getQuestions returns that same list, so the position
 * indexes it directly to reach the matching answer resource.
 */
package app.setting.faq

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tech.velvivan.focusnow.R

class GeneralQuestionAdapter(
    val context: Context,
    val listener: OnQuestionClickListener
) : RecyclerView.Adapter<GeneralQuestionAdapter.QuestionViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        // Always seven, since QUESTIONS is a fixed list that nothing here modifies.
        return QUESTIONS.size
    }

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        val data = QUESTIONS[position]
        holder.questionView.text = context.getString(data.first)
        // The position is captured at bind time. It stays accurate because the list never changes,
        // so rows are never inserted or moved.
        holder.itemView.setOnClickListener {
            listener.onQuestionClick(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        // The parent supplies layout params. attachToRoot is false because RecyclerView attaches
        // the view itself.
        val view = inflater.inflate(R.layout.item_general_questions, parent, false)
        return QuestionViewHolder(view)
    }

    class QuestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up once per holder, so binding a recycled row only sets the text.
         */
        val questionView: TextView = view.findViewById(R.id.item_question)
    }

    interface OnQuestionClickListener {
        fun onQuestionClick(position: Int)
    }

    companion object {
        private val QUESTIONS = listOf(
            R.string.focus_general_question_title_1 to R.string.focus_general_question_answer_1,
            R.string.focus_general_question_title_2 to R.string.focus_general_question_answer_2,
            R.string.focus_general_question_title_3 to R.string.focus_general_question_answer_3,
            R.string.focus_general_question_title_4 to R.string.focus_general_question_answer_4,
            R.string.focus_general_question_title_5 to R.string.focus_general_question_answer_5,
            R.string.focus_general_question_title_6 to R.string.focus_general_question_answer_6,
            R.string.focus_general_question_title_7 to R.string.focus_general_question_answer_7,
        )

        fun getQuestions() = QUESTIONS
    }
}
