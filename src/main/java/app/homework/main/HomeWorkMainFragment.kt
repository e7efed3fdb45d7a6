/*
 * Shows a homework home screen with a top-three ranking by training duration, the current user's
 * own ranking row, a count of consecutive days, and buttons that open the ranking, training setup
 * and history screens. Data flows one way: onResume and the tab clicks ask HomeworkViewModel to
 * fetch, and the subjects observed in onViewCreated push the results back into the views.
 * rankingRange and maxDuration are shared state. The tab handlers set rankingRange before each
 * fetch. showRankingList sets maxDuration before bindMyRanking scales the user's progress bar by
 * it, so observeRanking calls them in that order. A successful praise triggers another ranking
 * fetch.
 */
package app.homework.main

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.android.ui.AndroidUtils
import app.android.ui.DensityUtils
import app.base.BaseFragment
import app.common2.AppConfig
import app.di.UserSession
import app.domain.repository.TrainPlanRepository
import app.homework.viewmodel.HomeworkViewModel
import app.pretask.ui.onContextReady
import app.reward.analytics.trackAction
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener
import app.rxlife.subscribe

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView

import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getViewModel

import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.component.FocusProgressBar
import tech.velvivan.focusnow.homework.activity.HomeWorkHistoryActivity
import tech.velvivan.focusnow.homework.activity.HomeWorkRankingListActivity
import tech.velvivan.focusnow.homework.activity.HomeWorkSettingActivity
import tech.velvivan.focusnow.train.model.MyRankingInfo
import tech.velvivan.focusnow.train.model.RankingPersonal
import tech.velvivan.focusnow.utility.SpanUtils

import android.content.Intent

class HomeWorkMainFragment : BaseFragment() {

    /**
     * Resolved from Koin on first access; despite the name it is the TrainPlanRepository, whose
     * plan and current item onStartTrainClicked writes. NONE skips locking, and it is read only
     * from UI callbacks here.
     */
    private val trainViewModel by lazy(LazyThreadSafetyMode.NONE) {
        get<TrainPlanRepository>()
    }
    /**
     * Created on first access, which happens in onViewCreated when the observers subscribe.
     */
    private val rankingViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<HomeworkViewModel>()
    }

    /**
     * Duration of the first entry after sorting, used as the full-bar reference for the user's own
     * progress bar. It stays 0 until a non-empty list arrives, and bindMyRanking then draws an
     * empty bar instead of dividing by zero.
     */
    private var maxDuration = 0

    // 0 全部 1 省
    private var rankingRange = 0

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_work_main
    }

    /**
     * Nothing runs here; views are set up in onViewCreated and data is fetched in onResume.
     */
    override fun onFirstLaunch() {
    }

    /**
     * The all-users tab starts selected, matching rankingRange's default of 0.
     */
    private fun bindTabs() {
        requireView().findViewById<TextView>(R.id.tv_all).isSelected = true
        requireView().findViewById<TextView>(R.id.tv_all).setOnClickListener(this::onAllTabClicked)
        requireView().findViewById<TextView>(R.id.tv_province).setOnClickListener(this::onProvinceTabClicked)
    }

    /**
     * Selection is toggled by hand on both tabs. rankingRange is updated before loadRankingList
     * reads it, so the fetch uses the new range.
     */
    private fun onAllTabClicked(v: View) {
        requireView().findViewById<TextView>(R.id.tv_all).isSelected = true
        requireView().findViewById<TextView>(R.id.tv_province).isSelected = false
        rankingRange = 0
        loadRankingList()
    }

    /**
     * Mirror of onAllTabClicked with range 1. bindMyRanking hides this tab when the user has
     * neither a province nor a city name.
     */
    private fun onProvinceTabClicked(v: View) {
        requireView().findViewById<TextView>(R.id.tv_all).isSelected = false
        requireView().findViewById<TextView>(R.id.tv_province).isSelected = true
        rankingRange = 1
        loadRankingList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        timber.log.Timber.d("HomeWorkMainFragment, onViewCreated")

        // INVISIBLE hides the left button but keeps its space in the bar.
        requireView().findViewById<FocusNavigationBar>(R.id.nav_bar)
            .setLeftButtonVisibility(View.INVISIBLE)
        requireView().findViewById<FocusNavigationBar>(R.id.nav_bar)
            .setCenterContent(resources.getString(R.string.homework_tip13))

        requireView().findViewById<LinearLayout>(R.id.ll_watch_rank).setOnClickListener(::onRankingListClicked)
        requireView().findViewById<TextView>(R.id.tv_start_play).setOnClickListener(::onStartTrainClicked)
        requireView().findViewById<ImageView>(R.id.iv_train_list).setOnClickListener(::onTrainListClicked)

        // The first row gets no top gap and each later row gets 35dp above it, so rows are spaced
        // apart but the list starts flush at its top.
        requireView().findViewById<RecyclerView>(R.id.rv_data).addItemDecoration(
            object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    // A view being removed can report NO_POSITION (-1), so it falls into the 35dp
                    // branch.
                    if (parent.getChildAdapterPosition(view) == 0)
                        outRect.top = 0
                    else
                        outRect.top = DensityUtils.dp(35f) // 设置一个固定的高度
                }
            })

        // The ll section is hidden whenever AppConfig reports an overseas configuration.
        requireView().findViewById<View>(R.id.ll).visibility = if (AppConfig.isOverseas()) View.GONE else View.VISIBLE

        // Observers are scoped to viewLifecycleOwner, so they end with this view rather than with
        // the fragment.
        observeRanking()
        bindTabs()
        observeSummary()
    }

    /**
     * An error shows the empty state. The success callback is empty because results arrive through
     * rankingData in observeRanking. The date is always "today".
     */
    private fun loadRankingList() {
        rankingViewModel.fetchRankingList(error = {
            setEmptyState(true)
        }, success = {}, range = rankingRange, date = "today")
    }

    /**
     * Both callbacks are no-ops; the summary arrives through summaryInfo, which observeSummary
     * watches.
     */
    private fun loadRankingStats() =
        rankingViewModel.fetchSummaryInfo({}, {})

    /**
     * Each emission rebuilds the day text: the consecutiveDays number followed by homework_tip42,
     * styled through SpanUtils.
     */
    private fun observeSummary() {
        rankingViewModel.summaryInfo.getValueSubject()
            .subscribe(viewLifecycleOwner, onNext = { it ->
                val ssb = SpanUtils()
                requireView().findViewById<TextView>(R.id.tv_day_num).text =
                    ssb.append(it.consequentDays.toString()).append(resources.getString(R.string.homework_tip42))
                        .setFontSize(16, true).create()
            })
    }

    /**
     * Fills the user's own row and praise button from one MyRankingInfo; called after
     * showRankingList so maxDuration is already set.
     */
    private fun bindMyRanking(myRankingInfo: MyRankingInfo) {
        // A null province or city counts as empty. When both are missing, the joined string is
        // empty, so the divider and the province tab are hidden and only the all-users ranking can
        // be chosen.
        val userAddress = (myRankingInfo.provinceName ?: "") + (myRankingInfo.cityName ?: "")
        requireView().findViewById<View>(R.id.divide).visibility =
            if (userAddress.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.tv_province).visibility =
            if (userAddress.isNotEmpty()) View.VISIBLE else View.GONE

        // The avatar and nickname come from UserSession, not from myRankingInfo. A null user or
        // avatar shows avatar_default through fallback, and a failed load shows it through error.
        val user = UserSession.userInfo
        Glide.with(requireContext())
            .load(user?.avatar)
            .apply(RequestOptions().placeholder(R.drawable.avatar_default).error(R.drawable.avatar_default)
                .fallback(R.drawable.avatar_default))
            .into(requireView().findViewById<ImageView>(R.id.ri_avatar))
        requireView().findViewById<LinearLayout>(R.id.ll_my_rank).findViewById<TextView>(R.id.name).text =
            user?.nickname ?: ""
        // A positive rank gives homework_tip43 followed by the number; for example, rank 7 appends
        // "7". A rank of zero or below shows homework_tip55 instead.
        requireView().findViewById<TextView>(R.id.tv_my_rank_title).text =
            if (myRankingInfo.rank > 0) getString(R.string.homework_tip43) + "${myRankingInfo.rank}" else getString(
                R.string.homework_tip55
            )

        requireView().findViewById<LinearLayout>(R.id.ll_my_rank)
            .findViewById<TextView>(R.id.total_duration)
            .apply {
                setTextColor(Color.parseColor("#FF172B88"))
            }

        // The value shown with the min suffix is totalDuration / 60. For example, 30 gives 0.5,
        // shown as "0.5". 0 gives 0.0, which fails the % 1 > 0 test and is shown as "0". 95 gives
        // about 1.58, which rint rounds to "2". String.format uses the default locale, so the
        // decimal separator can vary.
        val calendar = myRankingInfo.totalDuration / 60f
        requireView().findViewById<LinearLayout>(R.id.ll_my_rank)
            .findViewById<TextView>(R.id.total_duration).text =
            if (calendar < 1f && calendar % 1 > 0) String.format(
                "%.1f",
                calendar
            ) + resources.getString(R.string.min) else "${Math.rint(calendar.toDouble())
                .toFloat()
                .toInt()}" + resources.getString(
                R.string.min
            )
        // Ratio against the leader's duration: 90 against 120 gives 0.75, and a maxDuration of 0
        // gives 0.0.
        requireView().findViewById<LinearLayout>(R.id.ll_my_rank)
            .findViewById<FocusProgressBar>(R.id.pb_duration)
            .setProgressWithColor(
                if (maxDuration > 0) myRankingInfo.totalDuration * 1.0 / maxDuration else 0.0,
                Color.parseColor("#FF172B88")
            )
        requireView().findViewById<LinearLayout>(R.id.ll_my_rank)
            .findViewById<TextView>(R.id.total_duration)
            .apply {
                setTextColor(Color.parseColor("#FF172B88"))
            }

        // Counts of 990 and above display as "999+".
        requireView().findViewById<TextView>(R.id.tv_praise_count).text =
            if (myRankingInfo.totalLike >= 990) "999+" else myRankingInfo.totalLike.toString()
        requireView().findViewById<ImageView>(R.id.iv_praise).isSelected = myRankingInfo.liked

        // Only an unselected heart sends a praise, so the selected state keeps a second tap from
        // sending again. On success the heart is selected, a toast is shown, and the ranking is
        // reloaded so the next rankingData emission rebinds the row.
        requireView().findViewById<ImageView>(R.id.iv_praise).setOnClickListener { v: View ->
            if (!requireView().findViewById<ImageView>(R.id.iv_praise).isSelected) {
                rankingViewModel.praise(error = {}, success = {
                    requireView().findViewById<ImageView>(R.id.iv_praise).isSelected = true
                    requireView().findViewById<TextView>(R.id.tv_praise_count).text =
                        if (myRankingInfo.totalLike >= 990) "999+" else myRankingInfo.totalLike.toString()
                    AndroidUtils.showToast(
                        requireContext(),
                        getString(R.string.mall_home_tips12),
                        false
                    )

                    loadRankingList()
                }, userId = myRankingInfo.userId, date = "today")
            }
        }
    }

    /**
     * Both an error and an empty list show the empty state. For a non-empty list, showRankingList
     * must run before bindMyRanking, because it sets maxDuration for the user's bar.
     */
    private fun observeRanking() {
        rankingViewModel.rankingData.getValueSubject()
            .subscribe(viewLifecycleOwner, onError = {
                setEmptyState(true)
            }, onNext = {
                if (it.list.isEmpty()) {
                    // empty.
                    setEmptyState(true)
                } else {
                    setEmptyState(false)
                    showRankingList(it.list)
                    // my ranking.
                    bindMyRanking(it.mine)
                }
            })
    }

    /**
     * click to watch ranking list.
     */
    private fun onRankingListClicked(v: View) {
        // Logs the analytics event before the ranking list activity starts.
        trackAction(requireContext(), "fn2.5_task_check_rankList")
        requireActivity().startActivity(Intent(requireActivity(), HomeWorkRankingListActivity::class.java))
    }

    /**
     * start train.
     */
    private fun onStartTrainClicked(v: View) {
        trackAction(requireContext(), "fn2.5_task_start")
        // The safe call means nothing happens when the fragment has no context. Otherwise the
        // block runs once onContextReady invokes it.
        context?.onContextReady {
            // The simulated flag and trainingStarted are both reset before the setup screen opens.
            AppConfig.setSimulated(false)
            trainViewModel.trainingStarted = false
            // getOrNull(3) picks the fourth item of today's plan. It yields null when there is no
            // plan, no items, or fewer than four items.
            trainViewModel.currentTrainItem =
                trainViewModel.todayTrainPlan?.items?.getOrNull(
                    3
                ) // element 3 on the trainItem list.
            context?.startActivity(
                Intent(
                    context,
                    HomeWorkSettingActivity::class.java
                )
            )
        }
    }

    /**
     * train list.
     */
    private fun onTrainListClicked(v: View) {
        // The simulated flag is cleared here as well before the history screen opens.
        AppConfig.setSimulated(false)
        trackAction(requireContext(), "fn2.5_task_record")
        context?.startActivity(
            Intent(
                context,
                HomeWorkHistoryActivity::class.java
            )
        )
    }

    /**
     * The null check lets layouts without cl_data_empty skip the whole toggle. Otherwise the empty
     * view and the three data views are always shown opposite each other.
     */
    private fun setEmptyState(isEmpty: Boolean) {
        if (requireView().findViewById<View>(R.id.cl_data_empty) != null) {
            requireView().findViewById<View>(R.id.cl_data_empty).visibility =
                if (isEmpty) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.tv_my_rank_title).visibility =
                if (isEmpty) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.ll_my_rank).visibility =
                if (isEmpty) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.rv_data).visibility =
                if (isEmpty) View.GONE else View.VISIBLE
        }
    }

    /**
     * Sorts the caller's list in place, longest totalDuration first, so the list passed in is
     * reordered.
     */
    private fun showRankingList(list: MutableList<RankingPersonal>) {
        if (list.size > 1) {
            list.sortByDescending { extractor -> extractor.totalDuration }
        }

        // At most three entries are shown, and list3[0] is the leader every bar is measured
        // against.
        val list3 = list.take(3)
        // the top duration is needed before the items are bound
        if (list3.isNotEmpty()) {
            maxDuration = list3[0].totalDuration
        }

        // Binds each of the up to three rows: avatar, name, minutes, praise state and a colored
        // progress bar.
        val adapter = ItemAdapter<RankingPersonal>(R.layout.item_live_data_list) { holder, it -> with(holder) {

            Glide.with(requireContext())
                .load(it.avatar)
                .apply(
                    RequestOptions().placeholder(R.drawable.avatar_default).error(R.drawable.avatar_default)
                        .fallback(R.drawable.avatar_default)
                )
                .into(containerView.findViewById<RoundedImageView>(R.id.ri_avatar))
            containerView.findViewById<TextView>(R.id.name).text = it.username
            containerView.findViewById<TextView>(R.id.total_duration).text =
                (it.totalDuration / 60f).run {
                    // Same minutes formatting as bindMyRanking, e.g. 45 gives "0.8" and 600 gives
                    // "10".
                    if (this < 1f && this % 1 > 0) String.format("%.1f", this) + resources.getString(
                        R.string.min
                    ) else "${Math.rint(this.toDouble())
                        .toFloat()
                        .toInt()}" + resources.getString(R.string.min)
                }

            // Row 0 keeps a full bar in its own color. Rows 1 and 2 get their ratio to row 0 with
            // their own colors; for example, durations 200, 150 and 50 give 1.0, 0.75 and 0.25.
            var progressValue = 1.0
            var progressColor = Color.parseColor("#FFF75E36")

            maxDuration = list3[0].totalDuration
            // adapterPosition indexes list3 directly, because the adapter is given exactly list3.
            if (adapterPosition == 1) {
                progressValue = if (list3[0].totalDuration > 0) list3[1].totalDuration * 1.0 / list3[0].totalDuration else 0.0
                progressColor = Color.parseColor("#FFFFC278")
            }
            if (adapterPosition == 2) {
                progressValue = if (list3[0].totalDuration > 0) list3[2].totalDuration * 1.0 / list3[0].totalDuration else 0.0
                progressColor = Color.parseColor("#FF4DC591")
            }
            containerView.findViewById<ImageView>(R.id.iv_praise).isSelected = it.liked
            containerView.findViewById<TextView>(R.id.tv_praise_count).text =
                if (it.totalLike >= 990) "999+" else it.totalLike.toString()
            // This guard reads the item's liked flag, not the view's selected state. After a
            // success the list is reloaded, and the rows are rebound from fresh data.
            containerView.findViewById<LinearLayout>(R.id.ll_praise).setOnClickListener { _ ->
                // do praise.
                if (!it.liked) {
                    rankingViewModel.praise(error = {}, success = {
                        containerView.findViewById<ImageView>(R.id.iv_praise).isSelected = true
                        containerView.findViewById<TextView>(R.id.tv_praise_count).text =
                            if (it.totalLike >= 990) "999+" else it.totalLike.toString()
                        AndroidUtils.showToast(
                            requireContext(),
                            getString(R.string.mall_home_tips12),
                            false
                        )

                        loadRankingList()
                    }, userId = it.userId, date = "today")
                }
            }
            // progress.
            containerView.findViewById<FocusProgressBar>(R.id.pb_duration)
                .setProgressWithColor(progressValue, progressColor)
            // The duration text takes the same color as its bar.
            containerView.findViewById<TextView>(R.id.total_duration).setTextColor(progressColor)

        } }.setOnCreate { holder, _ ->
            holder.setItemClickListener(holder.containerView) {}
        }
        // A new adapter and layout manager are installed on every emission, so rows are rebuilt
        // rather than diffed against the old list.
        adapter.submitList(list3)

        requireView().findViewById<RecyclerView>(R.id.rv_data).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rv_data).adapter = adapter
    }

    /**
     * Both fetches run on every resume, so data refreshes after returning from the ranking, setup
     * or history screens, and rankingRange keeps the last chosen tab.
     */
    override fun onResume() {
        super.onResume()
        // update the ranking data.
        loadRankingList()
        loadRankingStats()
    }

}
