/*
 * Declares two Retrofit calls that each take the raw Authorization header value: one fetches a
 * list of categories, the other a token; both return nullable results.
 */
package app.network.api

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import tech.velvivan.focusnow.data.entity.Category
import tech.velvivan.focusnow.domain.model.course.Token

interface CategoryApi {
    @GET("course/textbook/category/list")
    @Headers("Content-Type: application/json;charset=UTF-8")
    suspend fun listCategories(
        @Header("Authorization") authorization: String,
    ): List<Category>?

    @GET("auth")
    suspend fun fetchToken(@Header("Authorization") authorization: String): Token?
}
