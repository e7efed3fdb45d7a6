/*
 * Forwards live room searches and room focus requests to LiveRoomApi, adding the authorization
 * header from AppConfig to each request; nothing is cached or kept between calls.
 */
package app.domain.repository

import app.common2.AppConfig
import app.network.api.LiveRoomApi
import tech.velvivan.focusnow.data.entity.LiveRoom
import tech.velvivan.focusnow.data.entity.RoomFocus

class LiveRoomRepository(private val liveRoomServiceApi: LiveRoomApi) {

    suspend fun getLiveRooms(keyword: String): List<LiveRoom>? {
        return liveRoomServiceApi.searchLiveRooms(AppConfig.getAuthorizationHeader(), keyword)
    }

    suspend fun postRoomFocus(roomFocus: RoomFocus) {
        liveRoomServiceApi.focusRoom(AppConfig.getAuthorizationHeader(), roomFocus)
    }

}
