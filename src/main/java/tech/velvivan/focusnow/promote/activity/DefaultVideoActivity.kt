package tech.velvivan.focusnow.promote.activity

import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.VideoView
import app.android.ui.showToast
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar

/**
 * Plays one video full width: the "url" extra is the stream, the "title" extra the bar title.
 */
class DefaultVideoActivity : BaseActivity() {

    private lateinit var videoView: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_default_video)
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            replaceLeftButton(R.drawable.focus_ic_nav_bar_back, View.OnClickListener { finish() })
            setCenterVisibility(View.VISIBLE)
            setCenterContent(intent.getStringExtra("title").orEmpty())
        }
        val loading = findViewById<ProgressBar>(R.id.pb_loading)
        videoView = findViewById(R.id.video_view)
        val url = intent.getStringExtra("url")
        if (url.isNullOrBlank()) {
            showToast(getString(R.string.cannot_open_video))
            finish()
            return
        }
        videoView.setMediaController(MediaController(this).also { it.setAnchorView(videoView) })
        videoView.setOnPreparedListener {
            loading.visibility = View.GONE
            videoView.start()
        }
        videoView.setOnErrorListener { _, _, _ ->
            loading.visibility = View.GONE
            showToast(getString(R.string.cannot_open_video))
            true
        }
        videoView.setVideoPath(url)
    }

    override fun onPause() {
        super.onPause()
        if (::videoView.isInitialized) videoView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::videoView.isInitialized) videoView.stopPlayback()
    }
}
