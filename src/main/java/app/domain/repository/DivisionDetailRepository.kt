/*
 * Fetches the division list from UserApi with the authorization header and keeps the latest result
 * in divisionList, which stays null until the first call.
 */
package app.domain.repository

import app.common2.AppConfig
import app.network.api.UserApi
import tech.velvivan.focusnow.data.entity.DivisionDetail

class DivisionDetailRepository(private val userServiceApi: UserApi) {

    var divisionList: List<DivisionDetail>? = null
        private set

    suspend fun getDivisionList(): List<DivisionDetail>? {
        val divisionList = userServiceApi.getDivisionList(AppConfig.getAuthorizationHeader())
        this.divisionList = divisionList
        return divisionList
    }

}
