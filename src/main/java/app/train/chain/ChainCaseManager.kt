/*
 * Runs its added cases in order, one per handle call: the case at the current position runs and
 * gets this manager to call when it wants the next case. reset rewinds the position to the first
 * case.
 */
package app.train.chain

import android.content.Context
import app.log.LogUtil

class ChainCaseManager : ChainHandler {

    private val cases: MutableList<ChainHandler> = mutableListOf()
    private var index = 0

    override fun handle(context: Context, caseChainManager: ChainHandler) {
        // With no cases, or once every case has run, a call only logs. Without reset, a later run
        // stays here.
        if (index == cases.size) {
            LogUtil.log("Last Chain Or You have forgotten invoke clearCache")
            return
        }
        val chainCase = cases[index]
        index += 1
        chainCase.handle(context, this)
    }

    fun addCase(chainCase: ChainHandler) {
        cases.add(chainCase)
    }

    fun reset() {
        index = 0
    }

}
