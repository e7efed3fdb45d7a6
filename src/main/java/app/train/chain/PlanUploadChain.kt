/*
 * Chain step that, once the context is ready, either shows an upgrade-training dialog or hands
 * control to the next handler. The dialog appears only for an Activity context, only when
 * isAppUpdateNeeded returns true, and only while ChainCaseUtils.isFirstShowDialog is still true.
 * Both dialog actions clear that shared flag, so later passes skip the dialog and go straight to
 * the handler passed in as caseChainManager.
 */
package app.train.chain

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.core.os.bundleOf
import app.pretask.ui.onContextReady
import app.reward.analytics.trackAction
import app.reward.dialog.UpgradeTrainingDialog
import timber.log.Timber
import tech.velvivan.focusnow.evaluation.activity.FocusEvaluationActivity

class PlanUploadChain : ChainHandler {

    override fun handle(context: Context, caseChainManager: ChainHandler) {
        context.onContextReady(UploadDialogAction(context,caseChainManager))
    }

    /**
     * Deferred body run by onContextReady; it captures the context and the next handler.
     */
    class UploadDialogAction(val context: Context, val chain:ChainHandler):()->Unit{
        override fun invoke() {
            Timber.i("PlanUploadDialogChain, isNeedUpload:${isAppUpdateNeeded()},isFirstShowDialog:${ChainCaseUtils.isFirstShowDialog}")
            if (context is Activity && isAppUpdateNeeded() && ChainCaseUtils.isFirstShowDialog) {
                UpgradeTrainingDialog(context, ResetDialogFlagAction, OpenEvaluationAction(context)).apply {
                    setOnShowListener {
                        logDialogShown(context, it)
                    }
                    show()
                }
            } else {
                // When the conditions are not met, the next handler runs and receives itself as
                // its own next handler.
                chain.handle(context,chain)
            }
        }

        companion object {
            private fun logDialogShown(context: Context, di: DialogInterface){
                context.trackAction("index_dialog_updateTraining_show")
            }
        }

        /**
         * Clears the shared flag and does nothing else, so the current screen stays in place.
         */
        object ResetDialogFlagAction:()->Unit{
            override fun invoke() {
                ChainCaseUtils.isFirstShowDialog = false
            }
        }

        /**
         * Created only in the Activity branch, so startActivity below runs on an Activity context.
         */
        class OpenEvaluationAction(private val context:Context):()->Unit{
            override fun invoke() {
                // The flag is cleared before navigating, so a later pass through this chain skips
                // the dialog.
                ChainCaseUtils.isFirstShowDialog = false
                val evaluationIntent = Intent(context, FocusEvaluationActivity::class.java)
                evaluationIntent.putExtras(bundleOf("isNextPlant" to true))
                context.startActivity(evaluationIntent)
            }
        }
    }
}
