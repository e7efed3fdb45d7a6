/*
 * Declares the family transaction, reward rule, training trend and signing key endpoints as
 * suspending Retrofit calls, each taking the caller's Authorization header value.
 */
package app.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import tech.velvivan.focusnow.data.entity.RewardRule
import tech.velvivan.focusnow.data.entity.SignedKey
import tech.velvivan.focusnow.data.entity.Transaction
import tech.velvivan.focusnow.data.entity.TransactionResponse

interface TransactionApi {
    /**
     * submitTransaction only places values the caller has already computed into headers: the body
     * digest as Content-MD5, a signature and the names of the headers it covers, a timestamp, a
     * nonce and an origin IP. Accept defaults to an empty string, so callers may omit it. Any
     * change to the Transaction body needs a new Content-MD5 and signature from the caller.
     */
    @Headers("Content-Type: application/json")
    @POST("family/transaction")
    suspend fun submitTransaction(
        @Header("Authorization") authorization: String,
        @Header("Accept") accept: String = "",
        @Header("Content-MD5") contentMD5: String,
        @Header("X-Ca-Signature") caSignature: String,
        @Header("X-Ca-Signature-Headers") caSignatureHeaders: String,
        @Header("X-Request-Timestamp") requestTimeStamp: Long,
        @Header("X-nonce") nonce: String,
        @Header("X-origin-ip") originIp: String,
        @Body transaction: Transaction
    ): TransactionResponse?

    @GET("family/transaction/rule")
    suspend fun listRewardRules(
        @Header("Authorization") authorization: String
    ): List<RewardRule>?

    @GET("/training/record/trend")
    suspend fun getTrainingTrend(
        @Header("Authorization") authorization: String
    ): List<Double>?

    /** The coin transactions granted to the user so far, newest first. */
    @GET("family/transaction")
    suspend fun listTransactions(
        @Header("Authorization") authorization: String
    ): List<TransactionResponse>?

    @GET("family/encryption/signing-key")
    suspend fun getSigningKey(
        @Header("Authorization") authorization: String
    ): SignedKey?
}
