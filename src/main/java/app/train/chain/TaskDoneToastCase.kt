/*
 * Chain case that ends the chain with a toast while the repository reports an update in progress.
 * Otherwise it calls the manager, which runs the next case.
 */
package app.train.chain

import android.content.Context
import app.android.ui.AndroidUtils
import tech.velvivan.focusnow.R

class TaskDoneToastCase : ChainHandler {

    override fun handle(context: Context, caseChainManager: ChainHandler) {
        if (ChainCaseUtils.dialogRepo.updateInProgress) {
            val toastCopy = context.getString(R.string.toast_alltask_done_today)
            AndroidUtils.showToast(context, toastCopy)
        } else {
            caseChainManager.handle(context, caseChainManager)
        }
    }

}
