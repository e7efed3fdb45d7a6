/*
 * Gives chain cases a plan repository fetched lazily from the Koin container and a flag backed by
 * an upgrade controller. It also provides a runner that rewinds a manager before starting its
 * first case.
 */
package app.train.chain

import android.content.Context
import app.domain.repository.TrainPlanRepository
import org.koin.core.context.GlobalContext
import tech.velvivan.focusnow.train.model.TrainingUpgradeController

object ChainCaseUtils {

    val dialogRepo by lazy {
        GlobalContext.get().get<TrainPlanRepository>()
    }

    private val upgradeController = TrainingUpgradeController("training_upgrade_dialog")

    var isFirstShowDialog by upgradeController

    @JvmName("runChainOf")
    fun ChainCaseManager.runChain(context: Context) {
        reset()
        handle(context, this)
    }

    fun runChain(manager: ChainCaseManager, context: Context) = manager.runChain(context)

}
