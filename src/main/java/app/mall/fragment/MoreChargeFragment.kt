/*
 * Shows goods from MallViewModel in a two-column grid and loads more pages as the user scrolls.
 * Setup waits until the main thread first goes idle after the view is created. Then the adapter is
 * built, the goods LiveData is observed and page 1 is requested. Each page result is appended, and
 * a page with fewer than 20 items, or none, ends load-more. While the view exists, the fragment
 * also listens on the default EventBus for IntHolder events and marks the goods item with a
 * matching id as exchanged.
 */
package app.mall.fragment

import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.mall.list.GridSpacingDecoration
import app.mall.list.MallLoadMoreView
import app.mall.viewmodel.MallViewModel
import app.model.holder.IntHolder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.GoodsList
import tech.velvivan.focusnow.mall.adpter.MallMoreChargeListAdapter

class MoreChargeFragment : BaseFragment(){

    private lateinit var mallListAdapter: MallMoreChargeListAdapter

    private val viewModel by viewModel<MallViewModel>()

    override fun getLayoutId(): Int {
        return R.layout.focus_mall_more_charge_fragment
    }

    override fun onFirstLaunch() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the unregister in onDestroyView, so events arrive only while the view
        // exists.
        EventBus.getDefault().register(this)
        //setup adapter

        Looper.myQueue().addIdleHandler {
           loadInitialPage()
        }
    }

    private fun setupMallAdapter() {
        mallListAdapter = MallMoreChargeListAdapter().apply {
            setOnLoadMoreListener({
                // Each scroll to the end requests the next page number through the same view-model
                // call.
                loadNextPage()
            }, requireView().findViewById(R.id.rv_mall))

            activity?.let {
                loadMoreView = MallLoadMoreView()
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv_mall).apply {
            addItemDecoration(GridSpacingDecoration())
            layoutManager = GridLayoutManager(context, 2)
            adapter = mallListAdapter
        }
    }

    private fun loadPage(page: Int = 1){
        viewModel.fetchAllGoodsList(page)
    }

    /**
     * Incremented before each next-page request, so the first load-more asks for page 2.
     */
    private var page = 1
    private fun loadNextPage(){
        loadPage(++page)
    }

    private fun observeGoods(){
        viewModel.phaseGoodsList.observe(viewLifecycleOwner){ goodsList->
            appendGoods(goodsList)
        }
    }

    private fun appendGoods(goodsList: GoodsList) {
        goodsList.list?.takeIf { items -> items.isNotEmpty() }?.let { items->
            mallListAdapter.addData(items)

            // A page shorter than 20 is treated as the last one. For example, 12 items calls
            // loadMoreEnd, while exactly 20 calls loadMoreComplete and waits for the next scroll.
            if(items.size < 20){
                mallListAdapter.loadMoreEnd()
            }else{
                mallListAdapter.loadMoreComplete()
            }
        } ?: mallListAdapter.loadMoreEnd()
    }

    @Subscribe(threadMode = ThreadMode.MAIN) //订阅事件
    fun onMallPaySuccess(event: IntHolder) {
        // An event can arrive after registration but before the idle handler has built the
        // adapter, so it is dropped then.
        if (!::mallListAdapter.isInitialized) return
        val mallList = mallListAdapter.data
        //查找商品的id
        val index = mallList.map { it.id }.indexOf(event.value)
        if (index < 0) return
        mallList[index].exchanged = true
        mallListAdapter.notifyItemChanged(index)
    }

    private fun loadInitialPage(): Boolean {
        setupMallAdapter()

        observeGoods()

        // Resets the counter so load-more starts again from page 2 after the view is recreated.
        page = 1
        loadPage()
        return false
    }

    companion object {

        fun newInstance(errorTag: Boolean = false): MoreChargeFragment {
            return MoreChargeFragment().apply {
                arguments = Bundle().apply {
                    // The flag is stored under the literal key "ERROR_TAG".
                    putBoolean("ERROR_TAG", errorTag)
                }
            }
        }
    }

}
