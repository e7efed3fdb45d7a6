/*
 * Guides the user to put on the headband before detection. The tutorial video URI comes from the
 * "tutorial-wear" course key. On create, the tip first shows the course brief, and a second later
 * it shows a hint chosen from wear, Wi-Fi and headband readiness. Next loads the detection step's
 * video, then opens HeadbandDetectionActivity.
 */
package tech.velvivan.focusnow.core.pretask

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import app.common2.isHeadbandReady
import app.common2.AppConfig.toProxyUri
import app.headband.HeadbandManager
import app.headband.isWearing
import app.pretask.ui.loadResource
import app.pretask.ui.showTipById
import app.util.WifiUtils
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import app.log.LogUtil
import tech.velvivan.focusnow.R

class WearingHeadbandActivity : PreTaskActivity() {

    companion object {
        const val tutorialWearKey = "tutorial-wear"

        /**
         * Resolves the wear tutorial key through getCourseUrl. Being in the companion, it needs no
         * instance, and getVideoUri reuses it.
         */
        suspend fun loadTutorialKey(): String {
            return getCourseUrl(tutorialWearKey)
        }
    }

    private val compositeDisposable = CompositeDisposable()

    // Shows a hint matching the current headband and Wi-Fi state.
    private fun checkState() {
        // Every branch before the last needs wearing to be false, so Wi-Fi off outranks readiness.
        // For example, not wearing with Wi-Fi off and the headband not ready shows no_wifi_hint.
        if (!HeadbandManager.isWearing && !WifiUtils.isWifiEnabled()) {
            showTipById(R.string.no_wifi_hint)
        } else if (!HeadbandManager.isWearing && !isHeadbandReady()) {
            showTipById(R.string.not_same_wifi_hint)
        } else if (!HeadbandManager.isWearing) {
            showTipById(R.string.headband_not_connected_hint)
        } else {
            // Once wearing is true, Wi-Fi and readiness are not checked.
            showTipById(R.string.wearing_hint)
        }
    }

    private fun onNextClicked(view: View) {
        // The Intent is built inside loadResource's callback, so the detection screen is launched
        // from there, once its video path has been handed over.
        lifecycleScope.launch {
            this@WearingHeadbandActivity.loadResource(HeadbandDetectionActivity.loadVideoPath()) {
                startActivity(
                    Intent(
                        this@WearingHeadbandActivity,
                        HeadbandDetectionActivity::class.java
                    )
                )
            }
        }
    }

    override fun onPlaybackDone() {
    }

    /**
     * Converts the tutorial course URL into a proxied URI for playback.
     */
    override suspend fun getVideoUri(): Uri {
        val key = loadTutorialKey()
        return toProxyUri(key)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.log("WearingHeadbandActivity, onCreate")

        lifecycleScope.launch {
            // If a course matches the key, its brief replaces the tip text when the lookup
            // finishes. With no match, the text stays as it is.
            findWearCourse(tutorialWearKey)?.let { course ->
                findViewById<AppCompatTextView>(R.id.tv_tip).text = course.brief
            }
        }
        // After 1000 ms, checkState runs on its own, separately from the course lookup above.
        findViewById<AppCompatTextView>(R.id.tv_tip).postDelayed({
            checkState()
        }, 1000)

        findViewById<Button>(R.id.btn_next).setOnClickListener {
            onNextClicked(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
    }
}
