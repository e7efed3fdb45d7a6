/*
 * Shows a course video full screen in landscape and, in portrait, a two-page record of attention
 * and questions. onCreate picks the orientation from the "type" extra. init inflates the layout
 * once and wires the player the first time it runs in landscape; onConfigurationChanged then swaps
 * between the video and the pager. The flags initialized, landscapeInitialized and
 * viewPagerInitialized make each setup step run at most once, and later player and notification
 * calls check them. Rx subscriptions collect in compositeDisposable until onDestroy, and when the
 * view model's report arrives the screen switches to portrait.
 */
package tech.velvivan.focusnow.promote.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.focus_course_video.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.android.ui.addTo
import tech.velvivan.commonlib.resetStatusBarForceLightMode
import focus.app.pager.FragmentTabAdapter as CommonFragmentPagerAdapter
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.notification.NotificationData
import tech.velvivan.focusnow.base.BaseActivity
import app.base.BaseFragment
import app.common2.AppConfig
import app.elvodor.ElvoDorFragment
import app.elvodor.QuestionAnalysisFragment
import app.course.progressPercent
import app.promote.viewmodel.FocusCourseVideoViewModel
import app.util.EventTracker
import app.android.ui.showToast
import app.media.player.PlayerController
import app.rxlife.subscribe
import timber.log.Timber
import java.util.concurrent.TimeUnit

class FocusCourseVideoActivity : BaseActivity() {

    /**
     * Set on the first init call; the pause notification in onPause and the removal in onResume
     * are skipped until it is true.
     */
    private var initialized = false
    /**
     * True once playVideo has wired the player; onPause, onResume and onDestroy touch the player
     * only after this.
     */
    private var landscapeInitialized = false
    private var playWhenReady = false
    private var duration = 0
    /**
     * Makes the listener and click setup in initViewPager run once, while the eegData copy at its
     * end runs on every call.
     */
    private var viewPagerInitialized = false
    /**
     * Disposed in onDestroy, which stops the player streams and the interval together.
     */
    private val compositeDisposable = CompositeDisposable()

    private val playerViewModelLazy: FocusCourseVideoViewModel by viewModel()

    private val player by lazy { PlayerController() }

    /**
     * One fragment instance per pager position, so both adapters hand out the same two fragments:
     * index 0 for attention, index 1 for questions.
     */
    private val fragmentsLazy by lazy {
        arrayOf<BaseFragment>(
            ElvoDorFragment(),
            QuestionAnalysisFragment()
        )
    }

    /**
     * Reads the tab labels from the inflated layout, so it must not be evaluated before init has
     * called setContentView.
     */
    private val viewPagerAdapterLazy by lazy {
        CommonFragmentPagerAdapter(
            supportFragmentManager,
            listOf(
                tv_attention1.text,
                tv_question.text
            )
        ) { position ->
            fragmentsLazy[position]
        }
    }

    /**
     * Position 0 maps to fragmentsLazy[0], an ElvoDorFragment, which is what this cast relies on.
     */
    private val mViewModelLazy by lazy {
        viewPagerAdapterLazy.resolveItem(vp, 0) as ElvoDorFragment
    }

    /**
     * -1 means no attention value has been received yet.
     */
    private var progress: Float = -1f
    /**
     * -1 until the player is first read while playing; afterwards it keeps the last position, so a
     * paused video reports where it stopped.
     */
    private var lastTimestamp: Long = -1L

    @SuppressLint("CheckResult")
    private fun init() {
        // Runs on the first call only, whether from onCreate or from a configuration change.
        if (!initialized) {
            initialized = true
            setContentView(R.layout.focus_course_video)
            detectiveProgress()
            window.setBackgroundDrawable(ColorDrawable(0))
        }
        // Playback is wired at most once, and only when init runs in landscape; a start in
        // portrait never creates the session.
        if (!landscapeInitialized && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeInitialized = true
            lifecycleScope.launch { }
            playVideo()
        }
    }

    /**
     * Plays the selected course's video (its HLS url, with a token) in landscape; attention is
     * recorded while it plays. At its end the report is uploaded, and once it is read back the
     * screen turns to portrait to show it.
     */
    private fun playVideo() {
        val viewModel = playerViewModelLazy
        // Attention is timed by the video's position, the last one while it played once it stops.
        (viewModel.timer as FocusCourseVideoViewModel.IntervalConfig).position = {
            if (player.isPlaying) lastTimestamp = player.currentPosition2
            lastTimestamp
        }
        // Bound before the play-state subscription below, which calls start and pause on this
        // session.
        viewModel.bindSession()
        sv_video.holder.addCallback(object : SurfaceHolder.Callback {
            // The player renders only while the surface exists and is given null when the surface
            // is destroyed.
            override fun surfaceCreated(holder: SurfaceHolder) = player.setSurface2(holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) = player.setSurface2(null)
        })
        iv_like.setOnClickListener { viewModel.toggleLike() }
        viewModel.likedLiveData.getValueSubject().subscribe(this) { iv_like.isSelected = it }
        // The attention session runs while the video plays.
        player.observeReady().mergeWith(player.observePlayState()).subscribe {
            if (player.isPlaying) viewModel.start() else viewModel.pause()
        }.addTo(compositeDisposable)
        // The player's full duration is passed so the view model can close the session at the
        // video's end.
        player.observeComplete().subscribe { viewModel.completeVideo(player.duration2) }.addTo(compositeDisposable)
        player.observeError().subscribe {
            Timber.e(it)
            showToast(getString(R.string.cannot_open_video))
        }.addTo(compositeDisposable)
        viewModel.reportLiveData.getValueSubject().subscribe(this) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Preparation runs in a coroutine, so any exception ends as a log entry and a toast rather
        // than a crash.
        lifecycleScope.launch {
            try {
                player.prepare(Uri.parse(viewModel.getCourseTitle()))
            } catch (e: Throwable) {
                Timber.e(e)
                showToast(getString(R.string.cannot_open_video))
            }
        }
    }

    private fun detectiveProgress() {
        // The filter drops every tick, so the subscriber never receives a value.
        val disposable = Observable.interval(0L, 40L, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .filter {
                false
            }.map {
                lastTimestamp
            }.observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe {

            }
        disposable.addTo(compositeDisposable)
    }

    /**
     * Hides the record layout and shows the video full screen.
     */
    private fun initHorizontal() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        ll_record.visibility = View.GONE
        fl_video.visibility = View.VISIBLE
    }

    /**
     * Restores the status bar and the record layout, then sets up the pager on the first call.
     */
    private fun initVertical() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        fl_video.visibility = View.GONE
        ll_record.visibility = View.VISIBLE
        resetStatusBarForceLightMode()
        initViewPager()
    }

    private fun initViewPager() {
        // The listeners below are added once; a second registration would make each page change
        // fire twice.
        if (!viewPagerInitialized) {
            viewPagerInitialized = true
            // The first tab starts selected to match the pager's initial item 0.
            tv_attention1.isSelected = true
            vp.adapter = CommonFragmentPagerAdapter(
                supportFragmentManager,
                listOf(
                    tv_attention1.text,
                    tv_question.text
                )
            ) { position ->
                fragmentsLazy[position]
            }
            vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    when (position) {
                        0 -> {
                            tv_attention1.isSelected = true
                            tv_question.isSelected = false
                            scrollTo(indicator, tv_attention1)
                        }
                        1 -> {
                            tv_question.isSelected = true
                            tv_attention1.isSelected = false
                            scrollTo(indicator, tv_question)
                        }
                    }
                }
            })

            tv_attention1.setOnClickListener {
                EventTracker.bgTap(1)
                vp.setCurrentItem(0)
            }

            tv_question.setOnClickListener {
                EventTracker.bgTap(1)
                vp.setCurrentItem(1)
            }
            // Attention values from the first fragment are kept through setProgress.
            mViewModelLazy.setAttentionListener {
                setProgress(it)
            }
        }
        // Runs on every call, including each onResume, so the fragment gets the activity view
        // model's current eegData 50 ms later.
        lifecycleScope.launch {
            delay(50L)
            mViewModelLazy.eegData = playerViewModelLazy.eegData
        }
    }

    /**
     * Centres the indicator under the tab and stretches it to the tab's width. Example: tab x 100,
     * width 120, indicator width 60 gives scale 2 and x = 100 + (120 - 60) / 2 = 130. The halving
     * is integer division.
     */
    private fun scrollTo(view: View, target: View) {
        val scale = target.width * 1f / view.width
        view.animate()
            .x(target.x + (target.width - view.width) / 2)
            .scaleX(scale)
            .start()
    }

    private fun setProgress(value: Float) {
        // Only a changed value is stored.
        if (progress != value) {
            progress = value
        }
    }

    override fun onInitData() {

    }

    /**
     * In portrait, back works as usual. In landscape, a fully watched course (progressPercent at
     * least 1), or AppConfig.isFeatureDisabled(), turns the screen to portrait to show the record.
     * Otherwise back leaves. Example: progress 0.5 with the feature enabled closes the activity.
     */
    override fun onBackPressed() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.onBackPressed()
        } else {
            if (playerViewModelLazy.unitCourse.progressPercent >= 1f) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                if (AppConfig.isFeatureDisabled()) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Logger.d("Configuration change ${newConfig.orientation}")
        // init comes first because both layout branches below use views that only exist after
        // setContentView.
        init()
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                initHorizontal()
            }

            Configuration.ORIENTATION_PORTRAIT -> {
                initVertical()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra counts as 0, which means landscape; setup then runs from
        // onConfigurationChanged. Any other value sets up the portrait record at once.
        if (intent.getIntExtra("type", 0) == 0) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            init()
            initVertical()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
        if (landscapeInitialized) {
            // The player was only used if playback was wired, so release is limited to that case.
            player.release2()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        // Only 1 selects portrait here; any other value, or a missing extra, selects landscape.
        requestedOrientation =
            if (intent.getIntExtra("type", 0) == 1)
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun onPause() {
        super.onPause()
        if (landscapeInitialized) {
            // Progress is reported only while the video is actually playing, using its current
            // position and duration.
            if (player.isPlaying) {
                playerViewModelLazy.reportProgress(player.currentPosition2, player.duration2)
            }
            player.setInBackground(true)
        }
        if (initialized) {
            //show notification
            FocusApp.instance.sendNotification(
                NotificationData(
                    FocusCourseVideoActivity::class.java,
                    getString(R.string.course_pause_hint),
                    "",
                    0L,
                    false
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        if (landscapeInitialized) {
            player.setInBackground(false)
        }
        // Reruns initViewPager only after it was first set up, which refreshes the fragment's
        // eegData without adding listeners again.
        if (initialized) {
            if (viewPagerInitialized) {
                initViewPager()
            }
            //hide notification
            FocusApp.instance.removeDefaultNotification()
        }
    }

}
