/*
 * Builds one Retrofit for the main API lazily on first use and hands out service proxies from it.
 * The singleton holds no state of its own: createService only delegates to the shared Retrofit.
 * The base URL and client are therefore fixed by the first use, and later config changes have no
 * effect.
 */
package app.network.client

import app.ServerConfig
import app.common2.AppConfig
import app.context.AppUtils2
import app.report.AuthHeaderInterceptor
import com.ashokvarma.gander.GanderInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.util.concurrent.TimeUnit

class ApiClientHolder private constructor() {

    companion object {

        private var instance: ApiClientHolder? = null

        private val retrofitLazy = lazy {
            Retrofit.Builder()
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(ServerConfig.baseUrl())
                    .client(buildClient())
                    .build()
        }
        private val ganderLazy = lazy {
            GanderInterceptor(AppUtils2.getApplication())
                    .showNotification(true)
        }

        val retrofit: Retrofit
            get() = retrofitLazy.value

        private val gander: GanderInterceptor
            get() = ganderLazy.value

        @Synchronized
        fun getInstance(): ApiClientHolder {
            if (instance == null) {
                instance = ApiClientHolder()
            }
            return instance!!
        }

        /**
         * The auth interceptor is added only when isOverseas() is false, and before Gander, so the
         * inspector sees requests with the header already set; connects time out after 5 s, reads
         * and writes after 10 s.
         */
        private fun buildClient(): OkHttpClient {
            val builder = OkHttpClient.Builder()
            if (!AppConfig.isOverseas()) {
                builder.addInterceptor(AuthHeaderInterceptor())
            }
            return builder
                    .addInterceptor(gander)
                    .connectTimeout(5L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS)
                    .build()
        }
    }

    fun <S> createService(service: Class<S>): S {
        return retrofit.create(service)
    }
}
