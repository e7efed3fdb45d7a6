/*
 * Declares the Retrofit calls that attach or detach a QQ or WeChat sign-in on the account named by
 * the token in the Authorization header; each call emits the server's Boolean reply through an
 * RxJava Observable, so the Retrofit instance needs an RxJava call adapter.
 */
package app.network.api

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import tech.velvivan.focusnow.data.entity.QQLogin
import tech.velvivan.focusnow.data.entity.WechatLogin

/**
 * Linking posts the third-party credentials as a JSON body, while unlinking is a GET keyed only by
 * the token.
 */
interface AccountLinkApi {
    /**
     * link QQ
     */
    @POST("/auth/qq/link")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun linkQq(@Header("Authorization") token: String, @Body qqLogin: QQLogin): Observable<Boolean>

    /**
     * unlink QQ
     */
    @GET("/auth/qq/unlink")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun unlinkQq(@Header("Authorization") token: String): Observable<Boolean>

    /**
     * link Wechat
     */
    @POST("/auth/wechat/link")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun linkWechat(@Header("Authorization") token: String, @Body wechatLogin: WechatLogin): Observable<Boolean>

    /**
     * unlink Wechat
     */
    @GET("/auth/wechat/unlink")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun unlinkWechat(@Header("Authorization") token: String): Observable<Boolean>


}
