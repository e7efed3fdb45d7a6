/*
 * Shows the electrode-wiping step before headband detection. The "tutorial-wipe" course video
 * plays through a proxy URI, and the tip is fixed to a wiping hint. Next loads the detection
 * video, opens HeadbandDetectionActivity and records an analytics action. It follows the wearing
 * step but has no state checks.
 */
package tech.velvivan.focusnow.core.pretask

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import app.common2.shouldShowGuide
import app.common2.AppConfig.toProxyUri
import app.reward.analytics.trackAction
import app.pretask.ui.loadResource
import kotlinx.coroutines.launch
import app.log.LogUtil
import tech.velvivan.focusnow.R

class WipeElectrodeActivity : PreTaskActivity() {

    companion object{
        const val tutorialWipeKey = "tutorial-wipe"
        suspend fun loadTutorialKey(): String{
            return getCourseUrl(tutorialWipeKey)
        }

    }

    private fun onNextClicked(view: View) {
        lifecycleScope.launch {
            // The next screen is launched from loadResource's callback, with the detection video
            // path passed in.
            this@WipeElectrodeActivity.loadResource(HeadbandDetectionActivity.loadVideoPath()) {
                startActivity(
                    Intent(
                        this@WipeElectrodeActivity,
                        HeadbandDetectionActivity::class.java
                    )
                )
            }
            // Runs after loadResource returns, in the same coroutine, whether or not the callback
            // has run yet.
            trackAction(this@WipeElectrodeActivity, "headbandWear_guide_nextstep")
        }
    }

    override fun onPlaybackDone() {
    }

    /**
     * Resolves the wipe tutorial key and converts it into a proxied URI for playback.
     */
    override suspend fun getVideoUri(): Uri {
        val key = loadTutorialKey()
        return toProxyUri(key)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.log("WipeElectrodeActivity, onCreate")

        findViewById<AppCompatTextView>(R.id.tv_tip).text = getString(R.string.wipe_electrode_hint)

        // Only when shouldShowGuide holds does Next get the green background; otherwise the layout
        // default stays.
        if (shouldShowGuide) {
            findViewById<Button>(R.id.btn_next).setBackgroundResource(R.drawable.focus2_btn_green_bg)
        }

        findViewById<Button>(R.id.btn_next).setOnClickListener {
            onNextClicked(it)
        }
    }
}
