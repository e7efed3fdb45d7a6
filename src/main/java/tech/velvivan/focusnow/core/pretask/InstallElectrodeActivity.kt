/*
 * Shows the electrode-installation pre-task step: it hides the first tip, fills the second tip
 * with the brief of the wear course found under tutorialKey, and gives its video as a proxy URI
 * built from that course's URL.
 */
package tech.velvivan.focusnow.core.pretask

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import app.common2.AppConfig
import kotlinx.coroutines.launch
import app.log.LogUtil
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.model.WearCourse

class InstallElectrodeActivity : PreTaskActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.log("InstallElectrodeActivity, onCreate")
        findViewById<AppCompatTextView>(R.id.tv_tip).visibility = View.GONE
        // The course lookup suspends, so it runs in lifecycleScope; if no course is found, tv_tip2
        // keeps whatever text it already had.
        lifecycleScope.launch {
            val wearCourse: WearCourse? = PreTaskActivity.findWearCourse(tutorialKey)
            if (wearCourse != null) {
                findViewById<AppCompatTextView>(R.id.tv_tip2).text = wearCourse.brief
            }
        }
        findViewById<Button>(R.id.btn_next).isEnabled = true
        findViewById<Button>(R.id.btn_next).setOnClickListener { }
    }

    override suspend fun getVideoUri(): Uri {
        return AppConfig.toProxyUri(loadVideoUrl())
    }

    companion object {
        /**
         * This one key drives both the course-brief lookup and the video-URL lookup.
         */
        const val tutorialKey = "tutorial-install"

        suspend fun loadVideoUrl(): String = PreTaskActivity.getCourseUrl(tutorialKey)
    }
}
