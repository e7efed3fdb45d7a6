/*
 * Wraps the ShareApi calls for an activity event: confirming a shared image, fetching the current
 * stage, getting an avatar upload ticket and posting an activity code. Only getStage keeps state,
 * storing its latest result for later readers.
 */
package app.domain.repository

import app.common2.AppConfig
import app.network.api.ShareApi
import tech.velvivan.focusnow.data.entity.ActiveEvent
import tech.velvivan.focusnow.data.entity.DateEvent
import tech.velvivan.focusnow.data.entity.ImageSource
import tech.velvivan.focusnow.data.entity.response.ResponseGetUploadAvatarTicketEntity

// 活动数据
class ActiveEventRepository(private val activeService: ShareApi) {

    /**
     * Latest result of getStage; null until the first call or when the service returns null, and
     * writable only from this class.
     */
    var dateEvent: DateEvent? = null
        private set

    suspend fun uploadImage(type: Int, fileName: String) {
        activeService.confirmShare(AppConfig.getAuthorizationHeader(),
            ImageSource(fileName), type)
    }

    suspend fun getStage(): DateEvent? {
        val dateEvent = activeService.getStage()
        this.dateEvent = dateEvent
        return dateEvent
    }

    suspend fun getUploadAvatarTicket(type: Int): ResponseGetUploadAvatarTicketEntity? {
        return activeService.doImageShare(AppConfig.getAuthorizationHeader(), type)
    }

    suspend fun createActiveEvent(activeCode: String) {
        activeService.postActiveCode(eventEntity = ActiveEvent(activeCode))
    }
}
