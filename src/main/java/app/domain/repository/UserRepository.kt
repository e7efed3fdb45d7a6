/*
 * Fetches career training and user info from UserApi with the authorization header from AppConfig,
 * without caching.
 */
package app.domain.repository

import app.common2.AppConfig
import app.network.api.UserApi
import tech.velvivan.focusnow.data.entity.Career
import tech.velvivan.focusnow.data.entity.UserInfo

class UserRepository(private val userServiceApi: UserApi) {

    suspend fun getCareer(): Career? {
        return userServiceApi.getCareerTraining(AppConfig.getAuthorizationHeader())
    }

    suspend fun getUserInfo(): UserInfo? {
        return userServiceApi.getUserInfo(AppConfig.getAuthorizationHeader())
    }

    /**
     * Returns the same result as getUserInfo, with a fresh request on each call.
     */
    suspend fun getCurrentUserInfo() = getUserInfo()

}
