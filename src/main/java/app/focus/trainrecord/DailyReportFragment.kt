/*
 * Shows one training day's report. The item passed in through the fragment arguments fills the
 * header, stars, reward, an attention chart and three per-level time labels. A self-evaluation is
 * then fetched if the report has one. onViewCreated binds the report views first and then starts
 * the fetch, whose result only touches the tag grid, the conclusion text and the image. The tag
 * grid uses a shared stateless binder and a column-aware spacing decoration.
 */
package app.focus.trainrecord

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.ui.DensityUtils
import app.base.BaseFragment
import app.common2.AppConfig
import app.media.glide.GlideProvider
import app.di.UserSession
import app.focus.attention.toEegData
import app.network.api.TrainingApi
import app.recycler.ItemAdapter
import app.recycler.ItemViewHolder
import app.reward.dialog.DivisionBinder
import app.reward.dialog.loadAvatar
import app.train.chain.countAttentionLevels
import app.ui.util.resultToScore
import app.util.TimeFormatter
import kotlinx.android.synthetic.main.focus_fragment_train_daily_report.*
import kotlinx.android.synthetic.main.focus_train_daily_report_item_layout.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.domain.model.DailyReport
import tech.velvivan.focusnow.domain.model.course.attentionValuesForChart
import tech.velvivan.focusnow.train.model.EEG
import tech.velvivan.focusnow.train.model.SelfEvaResult

class DailyReportFragment : BaseFragment() {

	companion object Factory {

		const val ARG_DAILY_REPORT = "dailyReport"

		/**
		 * Stores the item as a Parcelable under ARG_DAILY_REPORT so it survives fragment
		 * recreation; reportItem reads it back from the same key.
		 */
		fun newInstance(dailyReportItem: DailyReport.DailyReportItem): DailyReportFragment {
			val fragment = DailyReportFragment()
			fragment.arguments = bundleOf(ARG_DAILY_REPORT to dailyReportItem)
			return fragment
		}

	}

	/**
	 * Resolved from Koin with no qualifier or parameters on first use. The NONE mode skips
	 * locking, and it is read only inside a lifecycleScope coroutine started from onViewCreated.
	 */
	private val reportRepository: TrainingApi by lazy(LazyThreadSafetyMode.NONE) {
		getKoin().get(TrainingApi::class, null, null)
	}

	/**
	 * Throws on first access if the arguments lack the item, because the null result is cast to a
	 * non-null type, so create the fragment through newInstance.
	 */
	private val reportItem: DailyReport.DailyReportItem by lazy {
		arguments?.getParcelable<DailyReport.DailyReportItem>(ARG_DAILY_REPORT) as DailyReport.DailyReportItem
	}

	override fun getLayoutId(): Int = R.layout.focus_fragment_train_daily_report

	/**
	 * The synthetic view references resolve only once the view exists, so both binding steps run
	 * here.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		bindReportViews()
		initSelfEvaluationData()
	}

	/**
	 * Recording length in whole seconds, set in bindReportViews and passed to the chart.
	 */
	private var durationSeconds: Long = 0L

	override fun onFirstLaunch() {

	}

	private fun bindReportViews() {

		// 使用用户数据，不使用报告里的
		tv_division.text = UserSession.instance.nickname
		context?.loadAvatar()?.into(iv_division_icon)
		context?.let {
			// The star fill comes from the score that resultToScore derives from the report
			// result.
			DivisionBinder.fillStars(it, ll_stars_container, 5, it.resultToScore(reportItem.result))
		}

		// An award of 20 shows as +20.
		tv_gold_count.text = "+${reportItem.award}"
		// entityType 1 selects the first tip; any other value selects the second. The same test
		// later picks the label set for the durations.
		tv_chart_tip.text = getString(if (1 == reportItem.entityType) R.string.focus_train_report_tip1 else R.string.focus_train_report_tip2)
		// Reviews are joined with no separator, and a null list gives empty text.
		tv_comment.text = reportItem.reviews.orEmpty().joinToString("")

		// Copies the report timestamps into a new list for the EEG constructor; an empty source
		// leaves the list empty.
		val timestamps = ArrayList<Long>()
		if (reportItem.eeg.dataTimestamps.isNotEmpty()) {
			for (dataTimestamp in reportItem.eeg.dataTimestamps) {
				timestamps.add(dataTimestamp)
			}
		}
		val eegData = EEG("", 0L, 0L, reportItem.eeg.alphaData, reportItem.eeg.betaData, reportItem.eeg.attentionData, timestamps, reportItem.eeg.startTimestamp, reportItem.eeg.endTimestamp)
		// The same values feed both the chart and countAttentionLevels below, so the level times
		// are counted from what is drawn.
		val chartData = eegData.toEegData().attentionValuesForChart()
		chart_daily_report.setValue(chartData)
		// Integer division, so start 1000 and end 91500 give 90 seconds and the leftover half
		// second is dropped.
		durationSeconds = (reportItem.eeg.endTimestamp - reportItem.eeg.startTimestamp) / 1000
		self_eva_view.setData(reportItem)
		chart_daily_report.setDuration(durationSeconds)
		chart_daily_report.invalidate()

		val durations = countAttentionLevels(chartData)
		// Both branches colour low, mid and high the same way; they differ only in the label text
		// written before each duration.
		if (reportItem.entityType == 1) {
			tv_low_duration.text = getString(R.string.deep_relax_time) + durations.lowDuration
			tv_mid_dration.text = getString(R.string.general_relax_time) + durations.midDuration
			tv_high_duration.text = getString(R.string.light_relax_time) + durations.highDuration

			(label_low.background as GradientDrawable).setColor(Color.parseColor("#297DFC"))
			(label_mid.background as GradientDrawable).setColor(Color.parseColor("#FF9D4B"))
			(label_high.background as GradientDrawable).setColor(Color.parseColor("#FA3A00"))

			tv_low_duration.setTextColor(Color.parseColor("#297DFC"))
			tv_mid_dration.setTextColor(Color.parseColor("#FF9D4B"))
			tv_high_duration.setTextColor(Color.parseColor("#FA3A00"))
		} else {
			tv_high_duration.text = getString(R.string.selfless_time) + durations.highDuration
			tv_mid_dration.text = getString(R.string.general_time) + durations.midDuration
			tv_low_duration.text = getString(R.string.wander_time) + durations.lowDuration


			(label_high.background as GradientDrawable).setColor(Color.parseColor("#FA3A00"))
			(label_mid.background as GradientDrawable).setColor(Color.parseColor("#FF9D4B"))
			(label_low.background as GradientDrawable).setColor(Color.parseColor("#297DFC"))

			tv_high_duration.setTextColor(Color.parseColor("#FA3A00"))
			tv_mid_dration.setTextColor(Color.parseColor("#FF9D4B"))
			tv_low_duration.setTextColor(Color.parseColor("#297DFC"))
		}
		tv_tips2.text = reportItem.tips
		// With no creation time, the time view keeps whatever text the layout gives it.
		reportItem.createdAt?.let {
			tv_time.text = TimeFormatter.format(it.toLong(), TimeFormatter.FORMAT)
		}

	}

	private fun initSelfEvaluationData() {
		// Nothing is fetched when the report has no self-evaluation id. The coroutine is tied to
		// the fragment lifecycle, and any error is only logged, leaving the section as bound.
		reportItem.selfEvaluationId?.toInt()?.let { id ->
			lifecycleScope.launch {
				try {
					val result = reportRepository.getSelfEvaluation(id, AppConfig.getAuthorizationHeader())
					bindSelfEvaluation(result)
				} catch (e: Throwable) {
					timber.log.Timber.d("self data error:$e")
				}
			}
		}
	}

	/**
	 * A null result changes nothing. Otherwise the title is shown, while tags, text and image
	 * appear only when present, and only the first attachment is loaded.
	 */
	private fun bindSelfEvaluation(result: SelfEvaResult?) {
		result?.let {
			tv_eva_title.visibility = View.VISIBLE
			it.tags?.let(this::setupCommentTags)
			if (!it.content.isNullOrEmpty()) {
				qtb_conclusion.text = result.content
				qtb_conclusion.visibility = View.VISIBLE
			}
			if (!it.attachment.isNullOrEmpty()) {
				iv_self_eva.visibility = View.VISIBLE
				GlideProvider.with(this).load(it.attachment[0]).into(iv_self_eva)
			}
		}
	}

	private fun setupCommentTags(tags: List<String>) {
		// Three columns, matching the modulo in ItemSpacingDecoration.
		rv_comment_tags.layoutManager = GridLayoutManager(context, 3)
		rv_comment_tags.setHasFixedSize(true)
		rv_comment_tags.addItemDecoration(ItemSpacingDecoration())
		rv_comment_tags.adapter =
			ItemAdapter(R.layout.focus_train_daily_report_item_layout, onBind = TagBinder).apply { setItems(tags) }
	}

	/**
	 * A stateless binder shared by every adapter, writing each tag into the item layout's text
	 * view through the holder.
	 */
	private object TagBinder : (ItemViewHolder<String>, String) -> Unit {

		override fun invoke(holder: ItemViewHolder<String>, tag: String) {
			with(holder) {
				tv_report_tag.text = tag
			}
		}

	}

	private class ItemSpacingDecoration : RecyclerView.ItemDecoration() {

		// Three-column grid: the outer edges of the first and last column get slightly less spacing
		override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
			super.getItemOffsets(outRect, view, parent, state)
			// Column index from the adapter position: position 5 gives column 2, so its right
			// offset is 7 dp, while column 1 gets 7.5 dp on both sides.
			val childAdapterPosition = parent.getChildAdapterPosition(view) % 3
			outRect.left = DensityUtils.dp(if (childAdapterPosition == 0) 7f else 7.5f)
			outRect.top = DensityUtils.dp(7.5f)
			outRect.right = DensityUtils.dp(if (childAdapterPosition == 2) 7f else 7.5f)
			outRect.bottom = DensityUtils.dp(7.5f)
		}
	}

}
