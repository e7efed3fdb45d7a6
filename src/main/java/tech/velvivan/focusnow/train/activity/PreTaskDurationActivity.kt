/*
 * Sets up a pre-task screen that plays a proxied video, shows a tip chosen by which screen set the
 * pending callback, and hands control back through that callback when the button is pressed. The
 * companion finds the video URL from the train plan repository's current item, or uses a fixed
 * homework video when there is none.
 */
package tech.velvivan.focusnow.train.activity

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import app.common2.AppConfig
import app.course.CourseConfig
import app.domain.repository.TrainPlanRepository
import app.pretask.ui.pendingCallback
import app.log.LogUtil
import org.koin.core.context.GlobalContext
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.core.pretask.PreTaskActivity
import tech.velvivan.focusnow.homework.activity.HomeWorkSettingActivity
import tech.velvivan.focusnow.train.model.TrainItem

class PreTaskDurationActivity : PreTaskActivity() {
    /**
     * The URL comes from getVideoUrl and is then passed through AppConfig.toProxyUri.
     */
    override suspend fun getVideoUri() = AppConfig.toProxyUri(getVideoUrl())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the base activity sees it. Like getVideoUrl, a homework
        // with no current train item is handled: it stays upright.
        shouldLand = getTrainItem()?.localIndex?.contains("quarts") == true
        super.onCreate(savedInstanceState)
        LogUtil.log("PreTaskDurationActivity, onCreate")
        // The homework tip is shown only when the callback pair's first value equals
        // HomeWorkSettingActivity's class name; a null pendingCallback gets the duration hint.
        if(pendingCallback?.first== HomeWorkSettingActivity::class.java.name) {
            findViewById<AppCompatTextView>(R.id.tv_tip)
                .setText(getString(R.string.pre_task_tip))
        }else{
            findViewById<AppCompatTextView>(R.id.tv_tip)
                .setText(getString(R.string.train_duration_hint))
        }
        findViewById<Button>(R.id.btn_next).setText(R.string.begin_train)
        // The button is enabled at once rather than after playback, since onPlaybackDone does
        // nothing.
        findViewById<Button>(R.id.btn_next).isEnabled = true
        findViewById<Button>(R.id.btn_next).setOnClickListener {
            // The callback runs before finish; a null pendingCallback skips it, but the activity
            // still finishes.
            pendingCallback?.second?.invoke(this)
            if (it?.context != null) {
                finish()
            }
        }
    }

    override fun onPlaybackDone() {
    }

    companion object {
        fun getVideoUrl(): String {
            val trainItem = getTrainItem()
            val url = if (trainItem == null) {
                "${CourseConfig.BASE_URL}/ToC/courses/chapter/homework.mp4"
            } else {
                // The first resource of type 6 holds the video
                var path = ""
                // If no resource has type 6, path keeps its initial value.
                for (resource in trainItem.resources) {
                    if (resource.type == 6) {
                        path = resource.url
                        break
                    }
                }
                path
            }
            return AppConfig.normalize(url)
        }

        /**
         * The repository is fetched from Koin on every call, so each lookup sees the current item.
         */
        private fun getTrainItem(): TrainItem? =
            GlobalContext.get().get<TrainPlanRepository>().currentTrainItem
    }
}
