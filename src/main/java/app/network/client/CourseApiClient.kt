/*
 * Builds a separate Retrofit for a fixed resource host over a bare OkHttpClient with no auth or
 * inspection interceptors, created on the first read of courseRetrofit.
 */
package app.network.client

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

private const val baseUrl = "https://resource.example"
private val clientLazy: Lazy<OkHttpClient> = lazy { OkHttpClient.Builder().build() }
/**
 * httpClient is declared below, but it is read only when this lazy first runs.
 */
private val courseRetrofitLazy: Lazy<Retrofit> = lazy {
    Retrofit.Builder()
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(baseUrl)
            .client(httpClient)
            .build()
}
private val httpClient: OkHttpClient
    get() = clientLazy.value

val courseRetrofit: Retrofit
    get() = courseRetrofitLazy.value
