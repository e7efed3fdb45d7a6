/*
 * Exposes mall data to the UI: each fetch method launches a coroutine in viewModelScope, asks
 * MallRepository for categories, goods lists, goods details or an order, and stores the result in
 * a private MutableLiveData that observers read through a read-only LiveData. Failures are logged
 * and passed to ErrorHandler, so the previous value stays in place. The companion object holds
 * string keys and view-type codes.
 */
package app.mall.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.repository.MallRepository
import app.media.player.ErrorHandler
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.data.entity.GoodsCategory
import tech.velvivan.focusnow.data.entity.GoodsInfo
import tech.velvivan.focusnow.data.entity.GoodsList
import tech.velvivan.focusnow.data.entity.Order
import tech.velvivan.focusnow.data.entity.OrderBody
import tech.velvivan.focusnow.data.entity.Theme
import app.log.LogUtil

class MallViewModel(private val mallRepository: MallRepository) : ViewModel() {

    private val mutableCategories: MutableLiveData<List<GoodsCategory>> = MutableLiveData()
    private val mutableGoodsList: MutableLiveData<GoodsList> = MutableLiveData()
    private val mutablePhaseGoodsList: MutableLiveData<GoodsList> = MutableLiveData()
    private val mutableOrder: MutableLiveData<Order> = MutableLiveData()
    private val mutableTheme: MutableLiveData<Theme> = MutableLiveData()

    /**
     * A getter, so each read goes to the repository's currentIndex rather than a cached copy.
     */
    val coins get() = mallRepository.currentIndex
    val categories: LiveData<List<GoodsCategory>> = mutableCategories
    val goodsList: LiveData<GoodsList> = mutableGoodsList
    val phaseGoodsList: LiveData<GoodsList> = mutablePhaseGoodsList
    /**
     * A public var, so callers can set its value or replace the object; observers attached to a
     * replaced object miss later fetches. Both detail fetchers write here, so whichever request
     * finishes last wins.
     */
    var goodsDetail: MutableLiveData<GoodsInfo> = MutableLiveData()
    val order: LiveData<Order> = mutableOrder
    val theme: LiveData<Theme> = mutableTheme

    // Runs the block, logging and reporting any error it throws.
    private inline fun runCatchingError(errorMsg: String? = null, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            LogUtil.error((errorMsg ?: "") + e)
            ErrorHandler.handleError(e)
        }
    }

    /** The category page chosen last; the repository's currentIndex holds the coin balance. */
    var selectedCategory = 0
        private set

    fun selectCategory(page: Int) {
        selectedCategory = page
    }

    /**
     * Returns the launched Job so the caller can cancel or join it. Setting value directly works
     * because viewModelScope runs on the main dispatcher.
     */
    fun fetchGoodsList(categoryId: Int, page: Int = 1, pageSize: Int = 20) = viewModelScope.launch {
        try {
            mutableGoodsList.value = mallRepository.getGoodsList(categoryId, page, pageSize)
        } catch (e: Throwable) {
            LogUtil.error("GoodsList Error" + e)
            ErrorHandler.handleError(e)
        }
    }

    /**
     * Writes to phaseGoodsList rather than goodsList, so a category list and the all-goods list
     * never overwrite each other.
     */
    fun fetchAllGoodsList(page: Int = 1, pageSize: Int = 20) = viewModelScope.launch {
        try {
            mutablePhaseGoodsList.value = mallRepository.getAllGoodsList(page, pageSize)
        } catch (e: Throwable) {
            LogUtil.error("AllGoodsList Error" + e)
            ErrorHandler.handleError(e)
        }
    }


    fun fetchGoodsDetail(goodsId: Int) {
        viewModelScope.launch {
            try {
                goodsDetail.value = mallRepository.getGoodsInfoBy(goodsId)
            } catch (e: Throwable) {
                LogUtil.error("GoodsDetail Error:" + e)
                ErrorHandler.handleError(e)
            }
        }
    }

    /**
     * The repository takes goodsId first and activityPhaseId second, the reverse of this method's
     * parameter order.
     */
    fun fetchPhaseGoodsDetail(activityPhaseId: Int, goodsId: Int) {
        viewModelScope.launch {
            try {
                goodsDetail.value = mallRepository.getActivityGoodsInfo(goodsId, activityPhaseId)
            } catch (e: Throwable) {
                LogUtil.error("GoodsDetail Error:" + e)
                ErrorHandler.handleError(e)
            }
        }
    }

    /**
     * On failure order keeps its last value, so observers see no new emission for a failed
     * confirmation.
     */
    fun confirmOrder(orderBody: OrderBody) {
        viewModelScope.launch {
            try {
                mutableOrder.value = mallRepository.confirmOrder(orderBody)
            } catch (e: Throwable) {
                LogUtil.error("confirmOrder:" + e)
                ErrorHandler.handleError(e)
            }
        }
    }

    /**
     * Unlike the other fetchers this has no catch, so repository errors reach the caller's
     * coroutine. It sets value directly, so it must run on the main thread.
     */
    suspend fun fetchGoodsCategory() {
        mutableCategories.value = mallRepository.getGoodsCategoryList()
    }

    companion object {
        const val GOODS_ID_KEY: String = "GOODS_ID"
        const val SKU_ID_KEY: String = "SKU_ID"
        const val COINS_KEY: String = "COINS"
        const val ACTIVITY_PHASE_ID_KEY: String = "ACTIVITYPHASEID"
        const val CATEGORY_ID_KEY: String = "CATEGORY_ID"
        const val ERROR_TAG_KEY: String = "ERROR_TAG"
        const val ENTITY_TYPE_KEY: String = "ENTITY_TYPE"
        const val ENTITY_CONFIRM_ORDER_BANNER_KEY: String = "ENTITY_CONFIRM_ORDER_BANNER"
        /**
         * Distinct codes, 1 for a list row and 2 for a goods row.
         */
        const val VIEW_TYPE_LIST = 0x1
        const val VIEW_TYPE_GOODS = 0x2
    }
}
