/*
 * Shows a paged list of charge orders for one type, as one page of a set of indexed positions.
 * Position 0 requests its first page at once, and the others wait until the main thread is idle.
 * Results observed from ChargeHistoryViewModel.categories are appended, and a short or empty page
 * ends load-more. Every instance shares one RecycledViewPool, which is cleared whenever any
 * instance's view is destroyed.
 */
package app.mall.fragment

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.mall.list.MallLoadMoreView
import app.mall.viewmodel.ChargeHistoryViewModel
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.CategoryOrderList
import tech.velvivan.focusnow.mall.adpter.MallChargeAdapter

class ShoppingHistoryFragment : BaseFragment() {

    /**
     * Position of this page; position 0 loads at once, the others when the main thread is idle.
     */
    private val shoppingIndex by lazy {
        // This is null without arguments; Bundle.getInt gives 0 for a missing key, so a missing
        // index also loads at once.
        arguments?.getInt(INDEX_ARG)
    }

    private val shoppingType by lazy {
        // This is passed as the type to getCategoryList and may be null.
        arguments?.getInt(TYPE_ARG)
    }

    private val chargeViewModel by inject<ChargeHistoryViewModel>()

    override fun getLayoutId(): Int {
        return R.layout.focus_mall_shopping_his_fragment
    }

    override fun onFirstLaunch() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val hisAdapter = setupChargeAdapter()

        //init Data
        observeOrders(hisAdapter)

        // The counter is reset so that after the view is recreated load-more resumes from page 2.
        page = 1
        if(shoppingIndex == 0){
            loadPage()
        }else{
            Looper.myQueue().addIdleHandler {
                // loadFirstPage returns false, so this handler runs once.
                loadFirstPage()
            }
        }
    }

    override fun onDestroyView() {
        // The pool lives in the companion, so clearing it also drops cached item views of sibling
        // pages.
        commonPool.clear()
        super.onDestroyView()
    }

    private fun setupChargeAdapter(): MallChargeAdapter {
        //setup adapter
        val hisAdapter = MallChargeAdapter(shoppingIndex).apply {
            setOnLoadMoreListener({
                loadNextPage()
            }, requireView().findViewById(R.id.rv_mall_his))

            activity?.let {
                emptyView = LayoutInflater.from(it).inflate(R.layout.mall_charge_empty_view, null)
                loadMoreView = MallLoadMoreView()
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rv_mall_his).apply {
            // Item changes are then assumed not to resize the RecyclerView itself.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            // Lists on different pages reuse item views from the same pool.
            setRecycledViewPool(commonPool)
            adapter = hisAdapter
        }
        return hisAdapter
    }

    private fun loadPage(type: Int? = shoppingType, page: Int = 1){
        chargeViewModel.getCategoryList(type, page)
    }

    private var page = 1
    private fun loadNextPage(){
        // The named argument keeps type at its default from the arguments.
        loadPage(page = ++page)
    }

    private fun observeOrders(hisAdapter: MallChargeAdapter){
        chargeViewModel.categories.observe(viewLifecycleOwner){ categoryList ->
            appendOrders(hisAdapter, categoryList)
        }
    }

    private fun appendOrders(hisAdapter: MallChargeAdapter, categoryList: CategoryOrderList) {
        // A null or empty list ends load-more.
        categoryList.list?.takeIf { it.isNotEmpty() }?.let { orders->
            hisAdapter.addData(orders)

            // Example: 7 orders ends load-more, while 20 completes the load and allows another
            // page.
            if(orders.size < 20){
                hisAdapter.loadMoreEnd(false)
            }else{
                hisAdapter.loadMoreComplete()
            }
        } ?: hisAdapter.loadMoreEnd(false)
    }

    private fun loadFirstPage(): Boolean {
        loadPage()
        return false // remove
    }

    companion object {
        const val INDEX_ARG = "SHOPPING_INDEX"
        const val TYPE_ARG = "SHOPPING_TYPE"

        /**
         * This is created lazily once and shared by every ShoppingHistoryFragment in the process.
         */
        val commonPool by lazy { RecyclerView.RecycledViewPool() }

        /**
         * The type selects which orders are fetched, and the index decides immediate or idle
         * loading.
         */
        fun newInstance(type: Int, index: Int) =
            ShoppingHistoryFragment().apply {
                arguments = Bundle().apply {
                    putInt(TYPE_ARG, type)
                    putInt(INDEX_ARG, index)
                }
            }
    }
}
