/*
 * Exchanges an OAuth authorization code for a user Token through a form-encoded POST. The caller
 * supplies client credentials, redirect URI and grant type, which are all sent as form fields.
 */
package app.network.api

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import tech.velvivan.focusnow.data.entity.Token

interface OAuthApi {
    /**
     * 根据oAuth授权返回的code获取用户的token
     */
    @FormUrlEncoded
    @POST("o/oauth2/token")
    suspend fun getToken(
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("code") code: String,
        @Field("redirect_uri") redirectUri: String,
        @Field("grant_type") grantType: String,
    ): Token

}
