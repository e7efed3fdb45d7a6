/*
 * Holds reward rules loaded from TransactionApi and finds one by transaction type, loading the
 * list lazily on the first lookup.
 */
package app.domain.repository

import app.common2.AppConfig
import app.network.api.TransactionApi
import tech.velvivan.focusnow.data.entity.RewardRule

class RewardRepository constructor(service: TransactionApi) {

    private val service = service

    private val rewardRules = mutableListOf<RewardRule>()

    suspend fun init() {
        val rules = service.listRewardRules(AppConfig.getAuthorizationHeader())
        rewardRules.clear()
        // A null response is stored as an empty list.
        rewardRules.addAll(rules.orEmpty())
    }

    suspend fun rule(transactionType: String): RewardRule {
        // An empty list, including one still empty after loading, causes a reload on each call.
        if (rewardRules.isEmpty()) {
            this.init()
        }
        return rewardRules.find { it.transactionType == transactionType }!!
    }
}
