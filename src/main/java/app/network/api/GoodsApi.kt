/*
 * Describes the shop's HTTP endpoints as Retrofit suspend functions: category trees, paged goods
 * and purchase lists, single goods lookups, consignee addresses, order confirmation, the region
 * list and activity listings. A caller runs each one in a coroutine. Retrofit fills the path
 * template, adds the headers, sends the request and converts the JSON reply into the declared
 * entity. When the request fails, the call throws instead of returning. The interface holds no
 * state, so the calls need no set order.
 */
package app.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import tech.velvivan.focusnow.data.entity.CategoryOrderList
import tech.velvivan.focusnow.data.entity.Consigne
import tech.velvivan.focusnow.data.entity.ConsigneeAddress
import tech.velvivan.focusnow.data.entity.GoodsCategory
import tech.velvivan.focusnow.data.entity.GoodsInfo
import tech.velvivan.focusnow.data.entity.GoodsList
import tech.velvivan.focusnow.data.entity.Order
import tech.velvivan.focusnow.data.entity.OrderBody
import tech.velvivan.focusnow.data.entity.ProvinceData
import tech.velvivan.focusnow.data.entity.RecentlyActivity
import tech.velvivan.focusnow.data.entity.RecommandGoods

/**
 * Paths have no leading slash, so Retrofit appends them to the base URL's own path. The paging
 * calls put the page number and size into the path, with defaults of 1 and 10: getGoodsList(token,
 * 7) requests goods/7/list/1/10, and getCategoryList(token, 7, 2, 20) requests order/7/list/2/20.
 * Every call except getProvinceList sends the token as the Authorization header; getProvinceList
 * sends neither it nor a Content-Type header. getGoodsInfo finds goods within an activity phase,
 * while getGoodsById uses the goods id alone.
 */
interface GoodsApi {

	/**
	 * 查询所有的一二级分类
	 */
	@GET("goods/category/list")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun getGoodsCategoryList(@Header("Authorization") token: String): List<GoodsCategory>
	
	/**
	 * 查询商品信息
	 */
	@GET("goods/{activityPhaseId}/{goodsId}")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun getGoodsInfo(@Header("Authorization") token: String,
							@Path("activityPhaseId") activityPhaseId: Int,
							@Path("goodsId") goodsId: Int): GoodsInfo

	/**
	 * 查询所有的一二级分类商品列表
	 */
	@GET("goods/lists/{pageNo}/{pageSize}")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun getAllGoodsList(@Header("Authorization") token: String,
								@Path("pageNo") pageNo: Int = 1, @Path("pageSize") pageSize: Int = 10): GoodsList

	/**
	 * 查询二级分类商品列表
	 */
	@GET("goods/{categoryId}/list/{pageNo}/{pageSize}")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun getGoodsList(@Header("Authorization") token: String,
								@Path("categoryId") categoryId: Int,
								@Path("pageNo") pageNo: Int = 1, @Path("pageSize") pageSize: Int = 10): GoodsList

	/**
	 * 查询特定分类的已购买列表
	 */
	@GET("order/{categoryId}/list/{pageNo}/{pageSize}")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun getCategoryList(@Header("Authorization") token: String,
						   @Path("categoryId") categoryId: Int,
						   @Path("pageNo") pageNo: Int = 1, @Path("pageSize") pageSize: Int = 10): CategoryOrderList

	/**
	 * 查询收货地址列表
 	 */
	@GET("consignee/address/list")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun getConsigneeAddressList(@Header("Authorization") token: String): List<Consigne>

	/**
	 * 添加收货地址
	 */
	@POST("consignee/address/add")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun addConsigneeAddress(@Header("Authorization") token: String, @Body consigneeAddress: ConsigneeAddress): Consigne

	/**
	 * 确认订单
	 */
	@POST("order/confirm")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun confirmOrder(@Header("Authorization") token: String, @Body orderBody: OrderBody): Order

	/**
	 * 获取省份列表
	 */
	@GET("region/list")
	suspend fun getProvinceList(): List<ProvinceData>

	/**
	 * 获取活动商品列表
	 */
	@GET("mall/activity/{activityPhaseId}/goods/list")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun getActivityGoodsList(@Header("Authorization") token: String, @Path("activityPhaseId") activityPhaseId: Int): List<GoodsInfo>

	/**
	 * 	获取最近的一期活动
	 */
	@GET("mall/activity/recently")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun getRecentActivity(@Header("Authorization") token: String): RecentlyActivity

	/**
	 * 获取推荐商品列表
	 */
	@GET("mall/activity/goods/recommend")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun getRecommendGoods(@Header("Authorization") token: String): List<RecommandGoods>

	/**
	 * 	查询商品信息
	 */
	@GET("goods/{goodsId}")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun getGoodsById(@Header("Authorization") token: String,
							 @Path("goodsId") goodsId: Int): GoodsInfo

}
