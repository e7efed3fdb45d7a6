/*
 * Shows the latest mall activity: it fetches the activity, sets up the rule link and a header that
 * depends on the activity's status, then loads each phase's goods into a list. All of this runs
 * through refreshRecentlyList, which is called when the view is created, when an IntHolder event
 * arrives, and when the countdown drops under one second. The shared CompositeDisposable holds the
 * countdown, so each refresh clears the previous ticker. onDestroyView clears it and undoes the
 * EventBus registration made in onViewCreated. zipGoodsList must run after setupAdapter, because
 * it fills the adapter that setupAdapter creates.
 */
package app.mall.fragment

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.android.ui.addTo
import app.base.BaseFragment
import app.coroutine.zip
import app.model.holder.IntHolder
import app.domain.repository.MallRepository
import app.order.buildRuleSpan
import app.order.formatSecondsToTime
import app.mall.list.MallLoadMoreView
import app.media.player.ErrorHandler
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.focus_mall_honor_fragment.*
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.getKoin
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.PhaseGoodsList
import tech.velvivan.focusnow.data.entity.RecentlyActivity
import tech.velvivan.focusnow.mall.activity.MallProtocolCommonActivity
import tech.velvivan.focusnow.mall.adpter.MallHonorListAdapter
import tech.velvivan.focusnow.utility.SpanUtils
import java.util.concurrent.TimeUnit

class FocusMallHonorFragment : BaseFragment() {

    companion object {
        /**
         * The category id and error flag go into the arguments bundle, so the framework keeps them
         * when it recreates the fragment.
         */
        fun newInstance(categoryId: Int, errorTag: Boolean = false): FocusMallHonorFragment {
            return FocusMallHonorFragment().also {
                val bundle = Bundle()
                bundle.putInt("CATEGORY_ID", categoryId)
                bundle.putBoolean("ERROR_TAG", errorTag)
                it.arguments = bundle
            }
        }
    }

    /**
     * The repository is resolved from Koin on first use, with no locking; lifecycleScope
     * coroutines reach it on the main thread.
     */
    private val repository: MallRepository by lazy(LazyThreadSafetyMode.NONE) { getKoin().get() }
    private val disposables by lazy { CompositeDisposable() }
    private lateinit var mallListAdapter: MallHonorListAdapter

    override fun onFirstLaunch() {
    }

    override fun getLayoutId(): Int {
        return R.layout.focus_mall_honor_fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every register here needs the unregister in onDestroyView; EventBus rejects registering
        // the same subscriber twice.
        EventBus.getDefault().register(this)
        refreshRecentlyList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        disposables.clear()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMallPaySuccess(event: IntHolder) {
        refreshRecentlyList()
    }

    /**
     * A new adapter is built on every refresh, so the list always matches the latest status.
     */
    private fun setupAdapter(status: Int) {
        mallListAdapter = MallHonorListAdapter(status).also {
            if (activity != null) {
                it.setLoadMoreView(MallLoadMoreView())
            }
        }
        rv_mall_honor.layoutManager = LinearLayoutManager(requireContext())
        rv_mall_honor.adapter = mallListAdapter
    }

    private fun refreshRecentlyList() {
        lifecycleScope.launch {
            try {
                val activity = repository.getRecentActivity()
                // The old countdown is cleared only after the fetch succeeds, so a failed fetch
                // leaves the running ticker in place.
                disposables.clear()
                val builder = requireContext().buildRuleSpan(activity.startTime, activity.endTime)

                // The click span covers the last six characters of the rule text; for a
                // 40-character text, that is range 34 to 40.
                tvRuleLink.setLocalClickAction(
                    builder,
                    builder.length - 6, builder.length
                ) {
                    context?.let { context ->
                        Intent(requireContext(), MallProtocolCommonActivity::class.java).apply {
                            putExtra("MALL_LINK_KEY", "MALL_LINK_KEY")
                        }.let {
                            context.startActivity(it)
                        }
                    }
                }

                when (activity.status) {
                    // Status 0 shows the end tips, a large header line followed by the activity's
                    // notice in small text.
                    0 -> {
                        tv_remain.isVisible = false
                        tv_remain_time.isVisible = false
                        ll_time.isVisible = false
                        cl_remain.isVisible = true

                        tv_end_tips.text = SpanUtils()
                            .append(getString(R.string.mall_order_tips16))
                            .setFontSize(26, true)
                            .appendLine()
                            .append(activity.notice)
                            .setFontSize(12, true)
                            .create()

                        tv_end_tips.setBackgroundResource(R.drawable.bg_mall_match_end)
                    }
                    1 -> {
                        ll_rule.isVisible = true
                        // The time left is nowTime as fetched plus the elapsed ticks; the device
                        // clock is not used. For example, db = 2500 gives repeat = 3, so ticks 0,
                        // 1 and 2 fire at 0 s, 1 s and 2 s and see 2500, 1500 and 500 ms
                        // remaining.
                        val db = (activity.endTime - activity.nowTime)
                        val repeat = db / 1000 + 1

                        // Ticks once a second, showing days while more than a day remains, else hh:mm:ss
                        Observable.intervalRange(0, repeat, 0, 1, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { time ->
                                val remainTime = activity.endTime - activity.nowTime - time * 1000
                                // Whole days come from integer division, so 2.5 days left shows
                                // "2".
                                if (remainTime >= (DateUtils.DAY_IN_MILLIS.toLong())) {
                                    tv_remain_time.isVisible = true
                                    ll_time.isVisible = false
                                    tv_remain_time.text = SpanUtils()
                                        .append((remainTime / (DateUtils.DAY_IN_MILLIS.toLong())).toString())
                                        .append(getString(R.string.focus_train_day))
                                        .setFontSize(12, true)
                                        .create()
                                } else if (remainTime < DateUtils.DAY_IN_MILLIS) {
                                    tv_remain_time.isVisible = false
                                    ll_time.isVisible = true

                                    // The slices expect two-digit hour, minute and second fields,
                                    // each separated by one character.
                                    val strings = formatSecondsToTime(remainTime)
                                    qbt_hour.text = strings.substring(0, 2)
                                    qbt_minute.text = strings.substring(3, 5)
                                    qbt_second.text = strings.substring(6, 8)

                                    // On the last tick (500 ms in the example above), the fragment
                                    // reloads to pick up the next status; that reload clears the
                                    // disposables, which stops this ticker.
                                    if (remainTime < 1000) {
                                        refreshRecentlyList()
                                    }
                                }
                            }.addTo(disposables)

                    }
                    // Status 2 shows the tips group on the finished background and hides the
                    // end-tips text and every countdown view.
                    2 -> {
                        cl_remain.isVisible = true
                        tv_end_tips.isVisible = false
                        gp_tips.isVisible = true
                        cl_remain.setBackgroundResource(R.drawable.bg_mall_match_finished)

                        cl_remain.isVisible = true
                        tv_remain.isVisible = false
                        tv_remain_time.isVisible = false
                        ll_time.isVisible = false
                    }
                }
                setupAdapter(activity.status)
                zipGoodsList(activity)
            } catch (e: Throwable) {
                // A failure in the fetch, the view setup or the goods loading is passed to
                // ErrorHandler, and the screen keeps whatever it showed before.
                ErrorHandler.handleError(e)
            }
        }
    }

    private suspend fun zipGoodsList(activity: RecentlyActivity) {
        val data = mutableListOf<PhaseGoodsList>()
        // Each phase gets one suspend block that loads its goods and adds them, paired with the
        // phase, to the shared list.
        zip(*activity.phases.map {
            suspend {
                val list = repository.getActivityGoodsListInfo(it.id)
                data.add(PhaseGoodsList(it, list))
            }
        }.toTypedArray())
        // Sorting by phase id makes the order independent of which load finishes first; an
        // activity with no phases gives an empty list.
        mallListAdapter.setNewData(
            data.toMutableList().apply { sortBy { it.phases.id } }
        )
    }
}
