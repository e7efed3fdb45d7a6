/*
 * Fetches and submits shop data (goods, categories, activities, orders, consignee addresses,
 * provinces) by delegating each call to a GoodsApi and returning its result unchanged, except for
 * getAddressList. Every method except getProvinceList passes AppConfig.getAuthorizationHeader() as
 * the first argument, so the header is read fresh on each call. Paged methods default to page 1
 * and DEFAULT_PAGE_SIZE items. The three mutable fields are not touched by any method here and
 * only hold values that callers set and read between calls.
 */
package app.domain.repository

import app.common2.AppConfig
import app.network.api.GoodsApi
import tech.velvivan.focusnow.data.entity.AddressDetail
import tech.velvivan.focusnow.data.entity.CategoryOrderList
import tech.velvivan.focusnow.data.entity.Consigne
import tech.velvivan.focusnow.data.entity.ConsigneeAddress
import tech.velvivan.focusnow.data.entity.GoodsCategory
import tech.velvivan.focusnow.data.entity.GoodsInfo
import tech.velvivan.focusnow.data.entity.GoodsList
import tech.velvivan.focusnow.data.entity.Order
import tech.velvivan.focusnow.data.entity.OrderBody
import tech.velvivan.focusnow.data.entity.OrderInfo
import tech.velvivan.focusnow.data.entity.ProvinceData
import tech.velvivan.focusnow.data.entity.RecentlyActivity
import tech.velvivan.focusnow.data.entity.RecommandGoods

/**
 * Repository class that works with remote data sources.
 */
class MallRepository(
    private val mallServiceApi: GoodsApi) {

    /**
     * Shared state for callers; no method in this class reads or writes these three fields.
     */
    var currentIndex: Int = 0
    var address: AddressDetail? = null
    var orderInfo: OrderInfo? = null

    suspend fun confirmOrder(body: OrderBody) : Order {
        return mallServiceApi.confirmOrder(AppConfig.getAuthorizationHeader(), body)
    }

    // Only the last address of the returned list is used
    suspend fun getAddressList() : Consigne? {
        // lastOrNull gives null when the API returns an empty list, so callers must handle a
        // missing address.
        return mallServiceApi.getConsigneeAddressList(AppConfig.getAuthorizationHeader()).lastOrNull()
    }

    /**
     * Calling with no arguments requests page 1 with 20 items, taken from DEFAULT_PAGE_SIZE.
     */
    suspend fun getAllGoodsList(page: Int = 1,
                     size: Int = DEFAULT_PAGE_SIZE) : GoodsList {
        return mallServiceApi.getAllGoodsList(AppConfig.getAuthorizationHeader(), page, size)
    }

    suspend fun getCategoryOrderList(id: Int, page: Int = 1,
                             size: Int = DEFAULT_PAGE_SIZE) : CategoryOrderList {
        // The id argument is forwarded as the category id, between the header and the paging
        // values.
        return mallServiceApi.getCategoryList(AppConfig.getAuthorizationHeader(), id, page, size)
    }

    suspend fun getGoodsCategoryList() : List<GoodsCategory> {
        return mallServiceApi.getGoodsCategoryList(AppConfig.getAuthorizationHeader())
    }

    suspend fun getGoodsInfoBy(id: Int) : GoodsInfo {
        return mallServiceApi.getGoodsById(AppConfig.getAuthorizationHeader(), id)
    }

    suspend fun getGoodsList(goodsCategoryId: Int,
                     page: Int = 1,
                     size: Int = DEFAULT_PAGE_SIZE) : GoodsList {
        return mallServiceApi.getGoodsList(AppConfig.getAuthorizationHeader(), goodsCategoryId, page, size)
    }

    suspend fun getActivityGoodsListInfo(activityId: Int) : List<GoodsInfo> {
        return mallServiceApi.getActivityGoodsList(AppConfig.getAuthorizationHeader(), activityId)
    }

    suspend fun getActivityGoodsInfo(goodsId: Int, activityId: Int) : GoodsInfo {
        // The API takes the activity id before the goods id, so the parameters are passed in the
        // reverse order of this method's signature.
        return mallServiceApi.getGoodsInfo(AppConfig.getAuthorizationHeader(), activityId, goodsId)
    }

    suspend fun getRecentActivity() : RecentlyActivity {
        return mallServiceApi.getRecentActivity(AppConfig.getAuthorizationHeader())
    }

    suspend fun getRecommandGoodsList() : List<RecommandGoods> {
        return mallServiceApi.getRecommendGoods(AppConfig.getAuthorizationHeader())
    }

    suspend fun getProvinceList() : List<ProvinceData> {
        // This is the only request sent without the authorization header.
        return mallServiceApi.getProvinceList()
    }

    suspend fun addConsigneeAddress(address: ConsigneeAddress) : Consigne {
        return mallServiceApi.addConsigneeAddress(AppConfig.getAuthorizationHeader(), address)
    }
}
