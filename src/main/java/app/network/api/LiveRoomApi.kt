/*
 * Declares the live-room calls. The search passes the name as a query parameter, so the name "abc"
 * requests liveroom/list?name=abc. The follow call posts a RoomFocus body, returns Unit and so
 * discards any reply body.
 */
package app.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import tech.velvivan.focusnow.data.entity.LiveRoom
import tech.velvivan.focusnow.data.entity.RoomFocus

interface LiveRoomApi {
	/**
	 * 直播间列表
	 */
	@GET("liveroom/list")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun searchLiveRooms(@Header("Authorization") token: String, @Query("name") name: String): List<LiveRoom>

	/**
	 * 关注按钮
	 */
	@POST("liveroom/focus")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun focusRoom(@Header("Authorization") token: String, @Body roomFocus: RoomFocus)
}
