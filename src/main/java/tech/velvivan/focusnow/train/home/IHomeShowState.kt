package tech.velvivan.focusnow.train.home

import android.view.View
import app.domain.repository.TrainPlanRepository
import app.train.chain.ChainCaseUtils
import app.train.chain.ChainListener

/**
 * The home training card's state holder, seen by the train tab as a ChainListener: applyState sets
 * the state, and attaching a container applies that state to its views through changeState.
 */
interface IHomeShowState : ChainListener {

    fun IHomeShowState.changeState(container: View?)

    override fun attachTo(chainListener: ChainListener, chainListenerAnchor: View?) {
        (chainListener as? IHomeShowState)?.let { with(it) { changeState(chainListenerAnchor) } }
    }
}

/** The plan repository the home card reads. */
val dialogRepo: TrainPlanRepository get() = ChainCaseUtils.dialogRepo
