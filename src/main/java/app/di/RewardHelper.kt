/*
 * Grants coin rewards by submitting signed transactions to the server. dailyReward picks the
 * transaction type from a per-user preference flag: with the flag set it sends LOGIN_DAILY,
 * otherwise it tries the old-user and then the new-user first-login types before falling back to
 * daily. transaction builds the payload and takes its coin value from the server's reward rule
 * unless a value is given. It signs the request with a key the server supplies encrypted and the
 * KMS service decrypts. The API service is created lazily, on first use.
 */
package app.di

import android.annotation.SuppressLint
import android.util.Base64
import androidx.core.content.edit
import app.ServerConfig
import app.common2.AppConfig
import app.context.NamedPreferences
import app.network.client.ApiClientHolder
import app.helper.util.PrefKeys
import app.network.api.TransactionApi
import com.aliyuncs.DefaultAcsClient
import com.aliyuncs.http.HttpClientConfig
import com.aliyuncs.http.HttpClientType
import com.aliyuncs.http.FormatType
import com.aliyuncs.http.MethodType
import com.aliyuncs.http.ProtocolType
import com.aliyuncs.kms.model.v20160120.DecryptRequest
import com.aliyuncs.kms.model.v20160120.DecryptResponse
import com.aliyuncs.profile.DefaultProfile
import app.domain.repository.RewardRepository
import com.google.gson.Gson
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.net.URI
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import tech.velvivan.focusnow.data.entity.SignedKey
import tech.velvivan.focusnow.data.entity.Transaction
import tech.velvivan.focusnow.data.entity.TransactionResponse

object RewardHelper : KoinComponent {
    private val rewardRepository: RewardRepository by inject()
    var lastRewardTime = 0L

    suspend fun dailyReward(): TransactionResponse {
        timber.log.Timber.i("has first reward:${firstRewardKey()} ${NamedPreferences.prefs.getBoolean(firstRewardKey(), false)}")
        if (NamedPreferences.prefs.getBoolean(firstRewardKey(), false)) {
            return transaction("LOGIN_DAILY")
        }
        // A failed first-login attempt is only logged, and the next type is tried; only a failure
        // of the final daily call reaches the caller.
        try {
            return transaction("LOGIN_OLD_USER_FIRST").also { markFirstRewardShown() }
        } catch (e: Throwable) {
            timber.log.Timber.w(e, "not old user")
        }
        try {
            return transaction("LOGIN_NEW_USER_FIRST").also { markFirstRewardShown() }
        } catch (e: Throwable) {
            timber.log.Timber.w(e, "not new user")
        }
        // The flag is set here too, so after a fallback later calls go straight to LOGIN_DAILY and
        // skip the first-login attempts.
        return transaction("LOGIN_DAILY").also { markFirstRewardShown() }
    }

    private fun markFirstRewardShown() {
        val shownKey = firstRewardKey()
        NamedPreferences.prefs.edit {
            putBoolean(shownKey, true)
        }
    }

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls share one service
     * instance.
     */
    private val apiLazy = lazy {
        ApiClientHolder.getInstance().createService(TransactionApi::class.java)
    }
    private val api: TransactionApi
        get() {
            return apiLazy.value
        }

    /**
     * A null body from the server becomes an empty list rather than an error.
     */
    suspend fun fetchRewardRates(): List<Double> {
        return api.getTrainingTrend(AppConfig.getAuthorizationHeader()) ?: emptyList()
    }

    /** The coins the server's reward rule gives for this transaction type. */
    private suspend fun String.coin(): Int = rewardRepository.rule(this).value

    /** As above, or default when the rules cannot be had. */
    suspend fun coin(type: String, default: Int): Int =
        try { type.coin() } catch (e: Throwable) { default }

    /**
     * The user id is part of the key, so each account on the device keeps its own first-reward
     * flag.
     */
    private fun firstRewardKey(): String {
        return "has_first_reward${UserSession.instance.userId}"
    }

    fun showIncreaseKey(): String {
        return "has_show_increase${UserSession.instance.userId}${PrefKeys.keySuffix()}"
    }

    private fun createAcsClient(accessToken: String, randomSuffix: String, date: String) =
        DefaultAcsClient(DefaultProfile.getProfile(accessToken, randomSuffix, date).apply {
            // the SDK's HttpURLConnection client: the Apache HttpClient it defaults to clashes with
            // the older org.apache.http classes that Android carries
            httpClientConfig = HttpClientConfig.getDefault().apply { clientType = HttpClientType.Compatible }
        })

    private suspend fun transactionSignedKey(
        token: String,
        randomSuffix: String,
        base64: String,
        time: Long,
        requestId: String
    ): String {
        val privateSignKey = token
        val acsClient = createAcsClient(
            accessToken = token,
            randomSuffix = randomSuffix,
            date = "3"
        )
        // Any failure while fetching, decrypting or signing is logged and rethrown, so transaction
        // fails before anything is submitted.
        val decryptString = try {
            // token is the full Authorization header, "Bearer" included
            val signingKey: SignedKey = api.getSigningKey(token) ?: error("no signing key")
            val request = sendAcsRequest(acsClient, signingKey.encKey)
            // The decrypted plaintext from the KMS response is the HMAC key.
            val privateKey = request.run { this }.plaintext
            // 以解密出的明文为密钥计算HMAC签名
            val signString = hmacHex(privateSignKey, privateKey)
            signString
        } catch (e: Throwable) {
            timber.log.Timber.e(e, "fetch signed key error")
            throw e
        }
        return decryptString
    }

    private fun sendAcsRequest(
        client: DefaultAcsClient,
        data: String
    ): DecryptResponse {
        // 创建Request，并设置请求参数。
        val request = DecryptRequest()

        // The KMS endpoint is a setting: the system property focus.kms, else the app's server.
        val kms = URI(System.getProperty("focus.kms") ?: ServerConfig.baseUrl())
        request.setSysProtocol(if (kms.scheme == "http") ProtocolType.HTTP else ProtocolType.HTTPS)
        request.setSysEndpoint(kms.authority)
        // the profile's region is built from the session token, which is no region id: the key's
        // region goes on the request (the one the app's OSS storage uses)
        request.setSysRegionId("cn-beijing")

        //设置body格式
        request.setSysAcceptFormat(FormatType.JSON)
        //设置方法
        request.setSysMethod(MethodType.POST)

        //设置请求的body内容
        request.setCiphertextBlob(data)

        //执行请求并等待请求返回
        return client.getAcsResponse(request)
    }

    /**
     * SHA-256 gives a 32-byte MAC, so the result is always 64 lowercase hex characters.
     */
    private fun hmacHex(message: String, key: String): String {
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        val messageBytes = message.toByteArray(Charsets.UTF_8)
        return hmacBytes("HmacSHA256", keyBytes, messageBytes).toHex()
    }

    private fun ByteArray.toHex(): String {
        val hex = StringBuilder()
        for (b in this) {
            val hexDigits = "0123456789abcdef".toCharArray()
            // The mask turns the signed byte into 0..255, so byte -1 becomes 255 and then "ff",
            // and 0x0A becomes "0a" with its leading zero kept.
            val i = b.toInt() and 0xFF
            hex.append(hexDigits[i ushr 4])
            hex.append(hexDigits[i and 0xf])
        }
        return hex.toString()
    }

    private fun hmacBytes(algorithm: String, key: ByteArray, message: ByteArray): ByteArray {
        return Mac.getInstance(algorithm).apply {
            init(SecretKeySpec(key, algorithm))
        }.doFinal(message)
    }

    /**
     * NewApi is suppressed for java.util.Base64, which Android offers only from API level 26. It
     * is used only when the android.util encoder throws.
     */
    @SuppressLint("NewApi")
    suspend fun transaction(
        type: String,
        coin: Int? = null,
        token: String = AppConfig.getAuthorizationHeader()
    ): TransactionResponse {
        // Each call gets a new timestamp and request id. The request id goes out as the nonce
        // header, separate from the nonce inside the payload.
        val time = System.currentTimeMillis()
        val requestId = UUID.randomUUID().toString()
        val nonce = UUID.randomUUID().toString()
        val ip = "192.168.1.2"
        val tran = Transaction(
            nonce = nonce,
            tranType = type,
            extra = emptyList(),
            coin = coin ?: type.coin()
        )
        val jsonString = Gson().toJson(tran)
        // The JSON is uppercased with the default locale before it is encoded. For "{}", the
        // Android encoder (URL-safe, no padding) gives "e30", while the java.util fallback uses
        // the standard alphabet with padding and gives "e30=".
        fun base64UpperEncode(normalString: String): String {
            val base64 = try {
                Base64.encode(
                    normalString.uppercase(Locale.getDefault()).toByteArray(),
                    Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE
                ).toString(Charsets.UTF_8)
            } catch (e: Exception) {
                java.util.Base64.getEncoder().encode(normalString.uppercase(Locale.getDefault()).toByteArray())
                    .toString(Charsets.UTF_8)
            }
            println("base64 origin $normalString result $base64")
            return base64
        }

        // This encoded payload is sent in the contentMD5 header, and the transaction object itself
        // goes in the body.
        val base64 = base64UpperEncode(jsonString)
        // A null response becomes an IllegalStateException.
        return api.submitTransaction(
            token,
            caSignature = transactionSignedKey(token, "", base64, time, requestId),
            requestTimeStamp = time,
            nonce = requestId,
            originIp = ip, // 用户IP
            contentMD5 = base64,
            caSignatureHeaders = "['Authorization']",
            accept = "",
            transaction = tran,
        ) ?: error("empty transaction response")
    }
}
