/*
 * Inflates a fixed comparison panel and fills it from one daily report item: three labels, three
 * current values and three history values, with most numbers at one decimal place. The item's
 * reportType picks the labels and where the values come from. Type 1 takes its current best from
 * curBestSummer, types 2 and 4 share one layout, and type 3 switches its third row between a
 * duration in seconds and a percentage rate, depending on whether the description contains a given
 * resource string. When the item has no training history, the history cells copy the current
 * cells.
 */
package tech.velvivan.focusnow.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.velvivan.focusnow.R
import app.common2.getString as getResString
import tech.velvivan.focusnow.domain.model.DailyReport
import app.train.chain.formatOneDecimal

/**
 * Description:自评用户描述
 *
 */
class SelfEvaluateView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

  /**
   * The layout is attached to this view, so the findViewById calls in setData find its children.
   */
  init {
    LayoutInflater.from(context)
      .inflate(R.layout.focus_self_eva, this)
  }

  @SuppressLint("SetTextI18n")
  fun setData(item: DailyReport.DailyReportItem) {
    // A report type outside 1 to 4 sets nothing here; only the history fallback at the end can
    // run.
    when (item.reportType()) {
      1 -> {
        findViewById<TextView>(R.id.tv_best).text = getResString(R.string.focus_report_tip3)
        findViewById<TextView>(R.id.tv_average).text = getResString(R.string.focus_report_tip4)
        findViewById<TextView>(R.id.tv_ratio).text = getResString(R.string.summer_report_tip16)

        findViewById<TekoTextView>(R.id.tv_cur_best).text = formatOneDecimal(item.curBestSummer())
        findViewById<TekoTextView>(R.id.tv_cur_ave).text = formatOneDecimal(item.curAverage())
        findViewById<TekoTextView>(R.id.tv_ratio_cur).text = formatOneDecimal(item.curRatio())+"%"

        val history = item.trainHistory()
        if (history != null) {
          findViewById<TekoTextView>(R.id.tv_best_his).text = formatOneDecimal(history.bestAttention)
          findViewById<TekoTextView>(R.id.tv_his_average).text = formatOneDecimal(history.attention)
          findViewById<TekoTextView>(R.id.tv_ratio_his).text = formatOneDecimal(history.bestAttentionPercent)+"%"
        }
      }
      // Same as type 1, except for the label texts and that the current best comes from curBest.
      2, 4 -> {
        findViewById<TextView>(R.id.tv_best).text = getResString(R.string.focus_report_tip6)
        findViewById<TextView>(R.id.tv_average).text = getResString(R.string.focus_report_tip7)
        findViewById<TextView>(R.id.tv_ratio).text = getResString(R.string.focus_report_tip14)

        findViewById<TekoTextView>(R.id.tv_cur_best).text = formatOneDecimal(item.curBest())
        findViewById<TekoTextView>(R.id.tv_cur_ave).text = formatOneDecimal(item.curAverage())
        findViewById<TekoTextView>(R.id.tv_ratio_cur).text = formatOneDecimal(item.curRatio())+"%"

        val history = item.trainHistory()
        if (history != null) {
          findViewById<TekoTextView>(R.id.tv_best_his).text = formatOneDecimal(history.bestAttention)
          findViewById<TekoTextView>(R.id.tv_his_average).text = formatOneDecimal(history.attention)
          findViewById<TekoTextView>(R.id.tv_ratio_his).text = formatOneDecimal(history.bestAttentionPercent)+"%"
        }
      }
      3 -> {
        findViewById<TextView>(R.id.tv_best).text = getResString(R.string.focus_report_tip6)
        findViewById<TextView>(R.id.tv_average).text = getResString(R.string.focus_report_tip7)
        // The description check picks duration mode or rate mode, and the same check is repeated
        // below for the current and history third-row values.
        findViewById<TextView>(R.id.tv_ratio).text =
          if (item.description().contains(getResString(R.string.focus_report_tip20))) {
            getResString(R.string.focus_report_tip16)
          } else {
            getResString(R.string.focus_report_tip15)
          }

        findViewById<TekoTextView>(R.id.tv_cur_best).text = formatOneDecimal(item.curBest())
        findViewById<TekoTextView>(R.id.tv_cur_ave).text = formatOneDecimal(item.curAverage())
        findViewById<TekoTextView>(R.id.tv_ratio_cur).text = if (item.description().contains(getResString(R.string.focus_report_tip20))) {
          // A null duration or rate leaves the cell empty instead of showing a unit with no
          // number.
          item.curDuration()?.let { "${formatOneDecimal(it)}s" } ?: ""
        } else {
          item.curRatePercent()?.let { "${formatOneDecimal(it)}%" } ?: ""
        }

        val history = item.trainHistory()
        if (history != null) {
          findViewById<TekoTextView>(R.id.tv_best_his).text = formatOneDecimal(history.bestAttention)
          findViewById<TekoTextView>(R.id.tv_his_average).text = formatOneDecimal(history.attention)
          findViewById<TekoTextView>(R.id.tv_ratio_his).text = if (item.description().contains(getResString(R.string.focus_report_tip20))) {
            // A zero history value falls back to the current cell's text set above. Otherwise the
            // raw whole-second value is shown, so 30 becomes "30s", unlike the one-decimal current
            // value.
            if (history.bestCompletedDuration == 0L){
              findViewById<TekoTextView>(R.id.tv_ratio_cur).text
            }else{
              "${history.bestCompletedDuration}s"
            }
          } else {
            // A null rate counts as zero, so it also falls back to the current text.
            if ((history.bestAnswerRate ?: 0f) == 0f){
              findViewById<TekoTextView>(R.id.tv_ratio_cur).text
            }else{
              "${history.bestAnswerRate?.let { formatOneDecimal(it) }}%"
            }
          }
        }
      }
    }

    // Runs after the when, so it copies the values the branch just set; for an unknown report type
    // it copies whatever the cells already held.
    if (item.trainHistory() == null){
      findViewById<TekoTextView>(R.id.tv_best_his).text =findViewById<TekoTextView>(R.id.tv_cur_best).text
      findViewById<TekoTextView>(R.id.tv_his_average).text =findViewById<TekoTextView>(R.id.tv_cur_ave).text
      findViewById<TekoTextView>(R.id.tv_ratio_his).text =findViewById<TekoTextView>(R.id.tv_ratio_cur).text
    }
  }
}
