/*
 * Retrofit suspend endpoints for evaluations: fetching questions, submitting answers, confirming,
 * and reading the plan. Each call is authorized by a header the caller supplies.
 */
package app.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import tech.velvivan.focusnow.train.model.AnswerRecord
import tech.velvivan.focusnow.train.model.ConfirmEvaluation
import tech.velvivan.focusnow.train.model.EvaluationData
import tech.velvivan.focusnow.train.model.Question

interface EvaluationApi {
    //完成测评
    @POST("user/evaluation/submit")
    suspend fun submitEvaluation(@Header("Authorization") authorization: String, @Body answerList: List<AnswerRecord>): EvaluationData

    //确认测评
    @GET("user/evaluation/confirm")
    suspend fun confirmEvaluation(@Header("Authorization") authorization: String): ConfirmEvaluation

    //获取测评计划
    @GET("/user/evaluation/plan")
    suspend fun getEvaluationPlan(@Header("Authorization") authorization: String): EvaluationData

    //获取问题列表
    @GET("evaluation/question/list")
    suspend fun getQuestionList(@Header("Authorization") authorization: String): List<Question>
}
