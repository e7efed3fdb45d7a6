/*
 * One step of a handler chain, given a context and the handler that runs next.
 */
package app.train.chain

import android.content.Context

fun interface ChainHandler {
    fun handle(context: Context, caseChainManager: ChainHandler)
}
