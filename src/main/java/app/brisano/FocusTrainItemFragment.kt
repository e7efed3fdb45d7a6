/*
 * Lists the course records of one training type page by page and opens a report when a record is
 * tapped. newInstance stores the type in the arguments, and onViewCreated builds the adapter and
 * then loads page 1. Reaching the end of the list makes the adapter call loadMore, which appends
 * the next page. All instances share one view pool.
 */
package app.brisano

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.domain.repository.TrainPlanRepository
import app.media.player.ErrorHandler
import com.chad.library.adapter.base.loadmore.SimpleLoadMoreView
import kotlinx.android.synthetic.main.focus_train_item.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.activity.ChildTrainReportActivity
import tech.velvivan.focusnow.train.adapter.TrainRecordMoreAdapter

class FocusTrainItemFragment : BaseFragment() {

    /**
     * Read on first use from the arguments that newInstance writes; a fragment created without
     * arguments throws here.
     */
    private val trainType: Int by lazy { arguments!!.getInt("TRAIN_TYPE") }
    private val trainPlanRepository by inject<TrainPlanRepository>()
    private lateinit var trainRecordMoreAdapter: TrainRecordMoreAdapter

    /**
     * The last page requested. loadMore raises it before each request, so the first load-more asks
     * for page 2.
     */
    private var pageIndex = 1

    companion object {

        /**
         * The companion holds one pool for every instance of this fragment.
         */
        private val mCommonPool: RecyclerView.RecycledViewPool by lazy {
            RecyclerView.RecycledViewPool()
        }

        fun getRecycledPool(): RecyclerView.RecycledViewPool = mCommonPool

        fun newInstance(trainType: Int): FocusTrainItemFragment {
            val fragment = FocusTrainItemFragment()
            val bundle = Bundle()
            bundle.putInt("TRAIN_TYPE", trainType)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.focus_train_item

    override fun onFirstLaunch() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initData()
    }

    override fun onDestroyView() {
        // Clearing the shared pool also drops views cached for any other instance still using it.
        getRecycledPool().clear()
        super.onDestroyView()
    }

    private fun initViews() {
        rv_train_more.layoutManager = LinearLayoutManager(activity)
        rv_train_more.setRecycledViewPool(getRecycledPool())
        trainRecordMoreAdapter = TrainRecordMoreAdapter()
        // The listener is bound to rv_train_more, so the adapter calls loadMore when that list
        // scrolls to its end.
        trainRecordMoreAdapter.setOnLoadMoreListener({
            loadMore()
        }, rv_train_more)
        trainRecordMoreAdapter.setLoadMoreView(SimpleLoadMoreView())
        trainRecordMoreAdapter.setOnItemClickListener { _, _, position -> onItemClick(trainRecordMoreAdapter, position) }
        // Inflated without a parent. The container stays visible and the tip is made invisible, so
        // it keeps its space.
        val emptyView = LayoutInflater.from(context).inflate(
            R.layout.focus_train_daily_record_empty, null
        )
        emptyView.findViewById<ConstraintLayout>(R.id.cl_empty).visibility = View.VISIBLE
        emptyView.findViewById<TextView>(R.id.tv_empty_tip).visibility = View.INVISIBLE
        trainRecordMoreAdapter.emptyView = emptyView
        rv_train_more.adapter = trainRecordMoreAdapter
    }

    private fun initData() {
        showLoading()
        lifecycleScope.launch {
            try {
                getTrainRecordList(trainType)
            } catch (e: Throwable) {
                ErrorHandler.handleError(e)
            } finally {
                dismissLoading()
            }
        }
    }

    /**
     * Replaces the adapter's data with one page. Errors go to ErrorHandler, and the loading
     * indicator is dismissed either way.
     */
    private suspend fun getTrainRecordList(type: Int, page: Int = 1) {
        showLoading()
        run {
            try {
                val record = trainPlanRepository.getCourseList(type, page)
                trainRecordMoreAdapter.setNewData(record.list)
            } catch (e: Throwable) {
                ErrorHandler.handleError(e)
            } finally {
                dismissLoading()
            }
        }
    }

    private fun loadMore() {
        lifecycleScope.launch {
            try {
                val record = trainPlanRepository.getCourseList(trainType, ++pageIndex)
                val dataset = record.list ?: return@launch

                trainRecordMoreAdapter.addData(dataset)

                // a short page means there is nothing more to load
                if (dataset.size < 7) {
                    // For example, a 5-item page stops further loading, while a 7-item page leaves
                    // load-more active.
                    trainRecordMoreAdapter.loadMoreEnd()
                } else {
                    trainRecordMoreAdapter.loadMoreComplete()
                }
            } catch (e: Throwable) {
                // Rolls the page back so that the retry offered after loadMoreFail asks for the
                // same page again.
                pageIndex--
                trainRecordMoreAdapter.loadMoreFail()
                ErrorHandler.handleError(e)
            }
        }
    }

    private fun onItemClick(adapter: TrainRecordMoreAdapter, position: Int) {
        // Returns quietly if the position has no item or the fragment has no activity. The id is
        // passed as an Int.
        val reportId = adapter.getItem(position)?.reportId ?: return
        val ctx = activity ?: return
        val intent = Intent(ctx, ChildTrainReportActivity::class.java)
        intent.putExtras(bundleOf("reportId" to reportId.toInt(), "isFromTrain" to false))
        ctx.startActivity(intent)
    }
}
