/*
 * Chain case that refreshes the repository's current training item and opens a screen for it. It
 * never passes control on to the next case, so it ends the chain.
 */
package app.train.chain

import android.content.Context
import android.content.Intent
import tech.velvivan.focusnow.homework.activity.HomeWorkSettingActivity
import tech.velvivan.focusnow.train.meditation.FocusTrainCourseActivity

class HomeworkOrTrainCase : ChainHandler  {

    override fun handle(context: Context, caseChainManager: ChainHandler) {
        ChainCaseUtils.dialogRepo.updateCurrentTrainItem()
        // With no current item, nothing opens.
        ChainCaseUtils.dialogRepo.currentTrainItem?.let {
            when {
                // type 4 opens the homework settings
                it.type == 4 -> context.startActivity(Intent(context, HomeWorkSettingActivity::class.java))
                // A staged item at stage 1 or later has that stage selected before the course
                // opens. For example, totalStage 3 and currentStage 2 selects 2. A null
                // currentStage counts as 0 and falls through.
                it.totalStage > 0 && (it.currentStage ?: 0) >= 1 -> {
                    it.selectedStage = it.currentStage
                    context.startActivity(Intent(context, FocusTrainCourseActivity::class.java))
                }
                else -> context.startActivity(Intent(context, FocusTrainCourseActivity::class.java))
            }
        }
    }

}
