/*
 * Screen for a timed homework focus session driven by HomeworkViewModel and the headband data
 * streams. onCreate starts the theme fetch, then sets up the views, then the session, then the
 * live-room lookup and the headband hints. initViewModel sizes the chart and progress bar, binds
 * and starts the session, and reacts to its Started, Paused and Done states by playing, pausing or
 * stopping music and stopping or starting the radar scan. Headband status and attention flows
 * drive the status views, the attention readout and the chart, and averaged attention is posted to
 * a live room. Finish-early, quit, time-up and extra-time dialogs pause a running session while
 * they are shown, and onResume and onStop restart or pause the session around the screen's
 * visibility.
 */
package tech.velvivan.focusnow.homework.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.zcw.togglebutton.ToggleButton
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.android.ui.addTo
import app.android.ui.dpToPx
import app.android.ui.dpToPxFloat
import app.android.ui.showToast
import app.context.AppUtils2
import app.context.NamedPreferences
import app.di.UserSession
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.NavigationBar
import tech.velvivan.focusnow.component.chart.CurveChart
import app.reward.analytics.trackAction
import app.attention.AttentionLevel
import app.media.player.ErrorHandler.handleError
import app.headband.HeadbandManager
import app.headband.isAboveNoContact
import app.headband.isContacted
import app.headband.isStatusContacted
import app.notification.NotificationData
import tech.velvivan.focusnow.core.service.FocusMusicService
import app.focus.attention.HeadbandSession.SessionState
import app.focus.attention.bindHeadbandContactGuideForHomework
import app.focus.attention.createAttentionFlow
import app.focus.attention.createRewardAnimatorForTip
import app.focus.attention.finishIfRequired
import app.focus.attention.isHomeworkOfflinePaused as isAutoPause
import app.focus.attention.isTaskStarted
import app.focus.attention.setHomeworkOfflinePaused as setAutoPause
import app.focus.attention.uploadReport
import app.reward.dialog.ContactGuideDialog
import app.reward.dialog.showRestTimeDialog
import tech.velvivan.focusnow.data.entity.LiveRoom
import app.util.EventTracker
import app.util.SharedPrefs
import tech.velvivan.focusnow.homework.config.themeIdKey
import app.homework.viewmodel.HomeworkViewModel
import tech.velvivan.focusnow.homework.widget.AnimationSetView
import tech.velvivan.focusnow.homework.widget.AttentionBackgroundView
import tech.velvivan.focusnow.homework.widget.HomeWorkCommonDialog
import tech.velvivan.focusnow.homework.widget.RadarView
import app.reward.dialog.ThemePickerDialog
import tech.velvivan.focusnow.train.model.ThemeInfo
import app.common2.AppConfig.isFeatureDisabled
import app.common2.AppConfig.isOverseas
import app.common2.setThrottledClick
import tech.velvivan.focusnow.utility.SpanUtils
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus
import app.rxlife.subscribe
import timber.log.Timber
import java.util.LinkedList

/**
 * Its configuration comes from the intent extras duration, subject, subtag, restTime and model.
 */
class BrisaNoWorkActivity : BaseActivity() {
    companion object {
        const val MODEL_TYPE_ONE = 1
        /**
         * MODEL_TYPE_TWO turns off the periodic extra-time prompt in the remaining-time observer;
         * the model value is also handed to the view model as sessionCount.
         */
        const val MODEL_TYPE_TWO = 2
        const val EVENT_EXIT_TASK = "fn2.5_task_exit"
    }

    /**
     * Planned length in minutes, 0 when the extra is absent; initViewModel converts it to
     * milliseconds.
     */
    private val durationSet by lazy {
        intent.getIntExtra("duration", 0)
    }
    /**
     * Both subject and subtag must be in the intent: the !! throws on first access, which initView
     * reaches during onCreate.
     */
    private val subjectType by lazy {
        intent.getStringExtra("subject")!!
    }
    private val subTag by lazy {
        intent.getStringExtra("subtag")!!
    }
    /**
     * Milliseconds; when positive it replaces the session duration as the progress bar's maximum.
     */
    private val localRestTime by lazy {
        intent.getLongExtra("restTime", 0L)
    }
    private val modelType by lazy {
        intent.getIntExtra("model", MODEL_TYPE_ONE)
    }

    /**
     * Per-user preferences; they hold the selected theme id under themeIdKey.
     */
    private val userSP by lazy { NamedPreferences.of(UserSession.currentUserId()) }

    private val viewModel: HomeworkViewModel by viewModel()

    /**
     * Seconds, from the first live room's coolingTime in milliseconds, e.g. 60000 becomes 60. It
     * is first read in uploadAttention after the empty-list check, so index 0 exists by then.
     */
    private val coolingTime by lazy {
        liveRoomList[0].coolingTime / 1000
    }

    private val rewardAnimator by lazy {
        val rewardBox = findViewById<LinearLayout>(R.id.ll_reward)
        val tipText = findViewById<AppCompatTextView>(R.id.tv_tip)
        createRewardAnimatorForTip(rewardBox, tipText)
    }

    /**
     * isTaskBegin, isTraining and isPause follow the session state observer in initViewModel:
     * Started sets begin and training, Paused clears training and sets pause, Done clears all
     * three.
     */
    private var isTaskBegin = true
    private var currentAttention = 0.0

    private var currentAlpha = 0.0
    private var currentHighBeta = 0.0
    private var currentLowBeta = 0.0

    private var indexOfMusicSelected: Int = 1

    /**
     * Attention samples buffered by uploadAttention until enough arrive to post an average.
     */
    private val attentionList = LinkedList<Double>()
    private var isTraining = true

    private var isPause = false

    private var onAttentionDispose: Disposable? = null
    private var onStatusDispose: Disposable? = null

    private var leftTime = 0L // 剩余毫秒
    private var isLowRemind = SharedPrefs.get(FocusApp.instance, "isHomeLowRemind", true) as Boolean
    private var lowAttentionCount = 0  //持续低专注计数

    private var liveRoomList: MutableList<LiveRoom> = mutableListOf()

    private val themeList: MutableList<ThemeInfo> = mutableListOf()
    private val compositeDisposable = CompositeDisposable()
    /**
     * Any negative id means the default theme, see isDefaultTheme.
     */
    private var selectThemeId = -1

    private var alphaAnimation: AlphaAnimation? = null

    private var popupWindow: PopupWindow? = null

    /**
     * Session length in milliseconds including added blocks; recomputed in initViewModel and
     * keepGoing.
     */
    private var duration = 0L
    /**
     * Number of extra defaultMin-minute blocks taken; while it is 0 the extra-time prompt can
     * appear.
     */
    private var addTimeCount = 0
    /**
     * Interval in minutes between extra-time prompts: 1 when isFeatureDisabled() returns true,
     * otherwise 25.
     */
    private val defaultAddMin = if (isFeatureDisabled()) 1 else 25
    /**
     * Minutes in each block added by keepGoing.
     */
    private val defaultMin = 5

    private fun headbandStatusBreathe() {
        // A new animation is built on every call, fading from opaque to transparent and back in
        // 200 ms steps; onDestroy cancels whichever one is stored.
        alphaAnimation = AlphaAnimation(1f, 0f).apply {
            duration = 200L
            repeatCount = Integer.MAX_VALUE - 10

            repeatMode = Animation.REVERSE
        }
    }

    private fun initHeadbandHint() {
        // The hint container is shown while connectionState is true and hidden otherwise.
        viewModel.connectionState.observe(this, Observer { show ->
            val headbandHintContainer = findViewById<LinearLayout>(R.id.ll_headband_hint)
            headbandHintContainer.visibility = if (show) View.VISIBLE else View.GONE
        })
        viewModel.status.observe(this, Observer { status ->
            if (!status.isStatusContacted) {
                when {
                    status.isAboveNoContact -> {
                        findViewById<AppCompatTextView>(R.id.tv_homework_headband_status).setText(R.string.headband_no_contacted)
                        findViewById<AppCompatTextView>(R.id.tv_warning).setText(R.string.headband_contact_intro)
                        findViewById<AppCompatTextView>(R.id.tv_intro).setText(R.string.headband_look_video)
                        findViewById<AppCompatTextView>(R.id.tv_intro).setOnClickListener {
                        }

                    }
                    status == HeadbandStatus.DISCONNECTED || status == HeadbandStatus.CONNECTING -> {
                        findViewById<AppCompatTextView>(R.id.tv_homework_headband_status).setText(R.string.headband_disconnected)
                        findViewById<AppCompatTextView>(R.id.tv_warning).setText(R.string.headband_connect_intro)
                        findViewById<AppCompatTextView>(R.id.tv_intro).setText(R.string.headband_to_connect)
                        findViewById<AppCompatTextView>(R.id.tv_intro).setOnClickListener {
                        }
                    }
                }
            }
        })
    }

    private fun initLiveRoomList() {
        // Loads the subject's live rooms in the activity scope; a null result adds nothing and a
        // failure leaves the list empty, which keeps uploadAttention from posting.
        lifecycleScope.launch {
            try {
                val list = viewModel.queryLiveRooms(subjectType)
                liveRoomList.addAll(list ?: emptyList())
            } catch (e: Exception) {
                // ignored
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {

        setWorkingNavigation()
        playMusic()

        // A non-empty subtag is shown in parentheses beside the title.
        if (!TextUtils.isEmpty(subTag)) {
            findViewById<TextView>(R.id.tv_sub_tag).text = "($subTag)"
        } else {
            findViewById<TextView>(R.id.tv_sub_tag).text = ""
        }
        findViewById<TextView>(R.id.tv_title).text = subjectType

        findViewById<LinearLayout>(R.id.ll_tracking_tip).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_time_left).visibility = View.GONE

        // Seeds the readout with 0.0, for which the numeric text is not written, since only
        // positive values are.
        updateAttentionValue(0.0)

        watchHeadband()

        if (isOverseas()) {
            findViewById<NavigationBar>(R.id.nav_bar).setLeftButtonVisibility(View.INVISIBLE)
        }

        // The radar stays idle while the session runs and is started by the Paused and Done
        // states.
        if (findViewById<RadarView>(R.id.radar_view).isScanning()) {
            findViewById<RadarView>(R.id.radar_view).stopScan()
        }

        // Restores the saved theme, or -1 (the default) when none was saved.
        selectThemeId = userSP.getInt(themeIdKey, -1)
        // Each theme list emission rebuilds themeList from the fetched themes plus a default
        // entry, reapplies the theme and makes the nav bar's left button open the theme picker.
        viewModel.themeList
            .getValueSubject()
            .subscribe(
                this@BrisaNoWorkActivity, onNext = { t ->
                    themeList.apply {
                        clear()
                        addAll(t.list)
                        // The default entry's id of -1 matches the default-theme check in
                        // isDefaultTheme.
                        add(
                            ThemeInfo(
                                -1,
                                -1,
                                getString(R.string.setting_title_common_default),
                                "",
                                "default",
                                "",
                                true
                            )
                        )
                    }
                    setUpTheme()
                    findViewById<NavigationBar>(R.id.nav_bar)
                        .replaceLeftButton(R.drawable.ic_swith_theme) {
                            if (themeList.isNotEmpty()) {
                                // Only unlocked themes are offered; the choice is saved for this
                                // user and applied at once.
                                ThemePickerDialog(
                                    this,
                                    themeList.filter { theme -> theme.unlocked },
                                    selectThemeId
                                ) { id ->
                                    selectThemeId = id
                                    userSP.edit { putInt(themeIdKey, selectThemeId) }
                                    setUpTheme()
                                }
                                    .show()
                            }
                        }
                })

        bindHeadbandIcons()
    }

    @SuppressLint("SetTextI18n")
    private fun initViewModel() {
        // Milliseconds, e.g. durationSet 30 and addTimeCount 0 give 30 * 60 * 1000 = 1,800,000;
        // the chart is given seconds.
        duration = (durationSet + addTimeCount * defaultMin).times(60).times(1000L)
        findViewById<CurveChart>(R.id.chart).setDuration(duration / 1000)
        findViewById<CurveChart>(R.id.chart).setmYBorderLineColor(0x00000000)
        findViewById<CurveChart>(R.id.chart).setmXBorderLineColor(0x80D8D8D8.toInt())
        findViewById<CurveChart>(R.id.chart).setmNetLineColor(0x80D8D8D8.toInt())
        findViewById<CurveChart>(R.id.chart).setDashLineHeight(dpToPxFloat(this, 1.0f))
        findViewById<CurveChart>(R.id.chart).setBorderXTextColor(0xFFD8D8D8.toInt())
        findViewById<CurveChart>(R.id.chart).setmBorderYTextColor(0xFFD8D8D8.toInt())

        findViewById<CurveChart>(R.id.chart).setBoderColors(
            intArrayOf(
                0xFFD8D8D8.toInt(),
                0xFFD8D8D8.toInt(),
                0xFFD8D8D8.toInt()
            )
        )

        // The bar counts seconds, and a positive rest time takes precedence over the session
        // length.
        if (localRestTime > 0L) {
            findViewById<SeekBar>(R.id.progress_bar).max = (localRestTime / 1000).toInt()
        } else {
            findViewById<SeekBar>(R.id.progress_bar).max = (duration / 1000).toInt()
        }
        findViewById<SeekBar>(R.id.progress_bar).progress = 0
        // Disabled so the bar only shows progress and cannot be dragged.
        findViewById<SeekBar>(R.id.progress_bar).isEnabled = false

        // Session settings are set on the view model before bindSession and reset.
        viewModel.homeworkScore = durationSet
        viewModel.elapsedMillis = duration
        viewModel.taskName = subjectType
        viewModel.taskType = subTag
        viewModel.sessionCount = modelType
        viewModel.bindSession()
        viewModel.setOnDoneAction { lowAttentionRemind() }
        // arms the low-attention monitor that calls it
        viewModel.reset()

        // Finish-early button: a running session is paused while the dialog is up, and the
        // continue path restarts it only if it was running and has not reached Done.
        findViewById<AppCompatTextView>(R.id.tv_pre_stop).setThrottledClick {
            val isStarted = viewModel.state == SessionState.Started
            if (isStarted) {
                viewModel.pause()
            }
            FocusApp.instance.removeDefaultNotification()
            this@BrisaNoWorkActivity.showFinishAdvanceDialog {
                // the dialog's dismissal after ending the session resumes nothing
                if (isStarted && viewModel.state != SessionState.Done) {
                    viewModel.start()
                }
            }
        }

        // Emits nothing useful per value; it exists so that clearing compositeDisposable in
        // onDestroy also removes the notification.
        viewModel.restTime.getValueSubject()
            .doOnDispose { FocusApp.instance.removeDefaultNotification() }
            .subscribe { }
            .addTo(compositeDisposable)
        // Rounds each remaining time to whole seconds, e.g. t = 125400 ms gives 125.9, then 125 s,
        // shown as 2:05. The bar advances one step per value while at least a second remains.
        viewModel.restTime.getValueSubject().subscribe(this, onNext = { t ->
            leftTime = t
            val min = (t.times(1f) / 1000 + 0.5).toLong() / 60
            val sec = (t.times(1f) / 1000 + 0.5).toLong() % 60
            val sz_sec = if (sec / 10 == 0L) "0$sec" else sec.toString()
            findViewById<TextView>(R.id.tv_time_left).text = "$min:$sz_sec"
            if (t / 1000 > 0) {
                findViewById<SeekBar>(R.id.progress_bar).progress += 1
            }
            val time = (t.div(1000f) + 0.5).toLong()
            if (duration / 1000 != (duration / 1000) - time
                && duration / 1000 != time
                && addTimeCount == 0
                && ((duration / 1000) - time) % (defaultAddMin * 60) == 0L
                && modelType != MODEL_TYPE_TWO
            ) {
                // Shown when time is neither fully left nor used up, no block has been added, the
                // model is not MODEL_TYPE_TWO and elapsed seconds are a multiple of defaultAddMin
                // minutes, e.g. a 3600 s session with defaultAddMin 25 prompts at 1500 s and 3000
                // s elapsed.
                HomeWorkCommonDialog(this)
                    .setContentRes(R.string.focus_homework_tip21)
                    .setLeftAction(R.string.homework_tip41) {
                        // duration is not recomputed here; the nonzero count blocks further
                        // prompts and lifts the one-minute limit in showFinishAdvanceDialog.
                        addTimeCount += 1
                    }
                    .setRightAction(R.string.focus_homework_tip22) {
                        viewModel.start()
                    }
                    .apply {
                        // The prompt pauses a running session; only the right action restarts it.
                        if (viewModel.state == SessionState.Started) {
                            viewModel.pause()
                        }

                    }.show()
            }
        })
        // Time-up: the dialog pauses the session, then either finishes it with a report through
        // onDone or adds another block through keepGoing.
        viewModel.getTimerFlow().subscribe(this, Lifecycle.State.CREATED, onNext = {
            Timber.i("onTimeUp()")
            EventTracker.track(28)
            trackAction(this, "fn2.5_task_reminderFinishDialog_show")
            HomeWorkCommonDialog(this)
                .setContentRes(R.string.focus_homework_tip18)
                .setLeftAction(R.string.focus_homework_tip19) {
                    trackAction(this, "fn2.5_task_reminderFinishDialog_finished")
                    onDone()
                }
                .setRightAction(R.string.focus_homework_tip20) {
                    trackAction(this, "fn2.5_task_reminderFinishDialog_keep")
                    keepGoing()
                }
                .apply {
                    if (viewModel.state == SessionState.Started) {
                        viewModel.pause()
                    }

                }
                .show()
        })
        // lastCoin holds the previous total so each emission shows only the gain, e.g. totals 10
        // then 15 show +10 then +5. A total of 0 shows nothing but resets lastCoin.
        var lastCoin = 0
        viewModel.points.getValueSubject().subscribe(this, onNext = { total ->
            val coin = total.toInt()
            if (coin > 0) {
                showReward(coin - lastCoin)
            }
            lastCoin = coin
        })
        viewModel.start()
        // Each time the screen is back the state it finds comes first, after onResume has restarted
        // the session: a session paused while the screen was away rests on return.
        Observable.defer { viewModel.onStateChange().startWith(viewModel.state) }
            .observeOn(AndroidSchedulers.mainThread()).subscribe(this, onNext = {
            when (it) {
                SessionState.Paused -> {
                    // Only a pause that leaves the task counted as started opens the rest dialog.
                    if (viewModel.isTaskStarted) {
                        showPauseDialog()
                    }
                    // pauseMusic does nothing when music is switched off in the settings.
                    pauseMusic()
                    if (!findViewById<RadarView>(R.id.radar_view).isScanning()) {
                        findViewById<RadarView>(R.id.radar_view).startScan()
                    }
                    isTraining = false
                    isPause = true
                }
                SessionState.Started -> {
                    playMusic()
                    if (findViewById<RadarView>(R.id.radar_view).isScanning()) {
                        findViewById<RadarView>(R.id.radar_view).stopScan()
                    }
                    isTaskBegin = true
                    isTraining = true
                    isPause = false
                }
                SessionState.Done -> {
                    // stopMusic is sent whatever the music setting is.
                    stopMusic()
                    findViewById<RadarView>(R.id.radar_view).startScan()
                    isTaskBegin = false
                    isTraining = false
                    isPause = false
                }
                else -> {}
            }
        })

        // The chart is replaced with the full attention series, but only while the session is
        // Started.
        viewModel.attentionData.observe(this, Observer { it ->
            if (viewModel.state == SessionState.Started) {
                findViewById<CurveChart>(R.id.chart).setValues(it.map {
                    it.toFloat()
                })
            }
        })
        // Each value is appended to the chart while Started; the subscription is cleared in
        // onDestroy.
        viewModel.createAttentionFlow().subscribe {
            updateAttentionChartView(it)
        }.addTo(compositeDisposable)

        viewModel.bindHeadbandContactGuideForHomework(this)
    }

    /**
     * When the buffer holds coolingTime - 1 samples, the next call posts their average and clears
     * the buffer without keeping its own sample. E.g. with coolingTime 60, 59 samples are buffered
     * and the 60th call posts their average.
     */
    private fun uploadAttention(currentAttention: Double) {
        if (liveRoomList.isEmpty()) {
            return
        }
        lifecycleScope.launch {
            try {
                if (attentionList.size >= coolingTime - 1) {
                    val average = attentionList.average()
                    viewModel.postLiveRoomFocus(subjectType, average)
                    attentionList.clear()
                } else {
                    attentionList.add(currentAttention)
                }
            } catch (e: Throwable) {
                // Errors from posting are handed to handleError and do not reach the caller.
                handleError(e)
            }
        }

    }

    private fun setWorkingNavigation() {
        // While contacted, streaming shows the low-power icon and otherwise the OK icon, as in
        // watchHeadband.
        if (HeadbandManager.isContacted) {
            if (HeadbandManager.isStreaming) {
                updateHeadbandStatusView(
                    false, R.drawable.ic_nav_low_power
                )
            } else {
                updateHeadbandStatusView(true, R.drawable.ic_headband_status_ok)
            }
            updateAttentionState(resources.getString(R.string.track_device_warning_tip19))
        } else {
            updateAttentionState(resources.getString(R.string.track_device_warning_tip19))
            updateHeadbandStatusView(false, R.drawable.ic_nav_no_contact)
        }
        // The left button is given a no-op action and hidden here; the theme list subscription in
        // initView replaces its action later.
        findViewById<NavigationBar>(R.id.nav_bar).replaceLeftButton(R.drawable.focus_ic_close_white) {
        }

        findViewById<NavigationBar>(R.id.nav_bar).setLeftButtonVisibility(View.INVISIBLE)

        findViewById<NavigationBar>(R.id.nav_bar)
            .replaceRightButton(R.drawable.focus_ic_music_open) {
                EventTracker.track(1)
                // The music settings popup drops down from the nav bar's right icon.
                showPopupWindow {
                }
            }
        findViewById<NavigationBar>(R.id.nav_bar).setRightButtonVisibility(View.VISIBLE)

    }

    private fun Context.showFinishAdvanceDialog(onContinue: () -> Unit) {
        val message: String
        val buttonText: String
        val isConfirm: Boolean
        // Under a minute elapsed with no added time offers exit without a report; otherwise
        // confirming finishes through onDone. E.g. duration 1800 s and leftTime 1,750,000 ms give
        // 50 s elapsed, the short variant.
        if (addTimeCount <= 0 && (duration / 1000) - leftTime / 1000 < 60) {
            message = getString(R.string.train_duration_too_short_hint)
            buttonText = getString(R.string.end)
            isConfirm = false
        } else {
            message = getString(R.string.finish_homework_ahead_hint)
            buttonText = getString(R.string.confirm)
            isConfirm = true
        }
        trackAction(this, "fn2.5_task_training_finishAhead")
        HomeWorkCommonDialog(this)
            .setContentText(message)
            .setLeftActionText(buttonText) {
                if (isConfirm) {
                    onDone()
                } else {
                    exitImmediate()
                }
            }
            .setRightActionText(getString(R.string.continue_)) {
                onContinue()
            }
            .apply {
                // Leaving the dialog in any way also runs onContinue; the caller's state checks
                // decide whether the session restarts.
                setOnDismissListener { onContinue() }
            }
            .show()
    }

    private fun Context.showQuitDialog(onContinue: () -> Unit) {
        // Confirming exits without a report; cancelling, and any other dismissal, runs onContinue.
        HomeWorkCommonDialog(this)
            .setContentRes(R.string.confirm_to_exit)
            .setLeftAction(R.string.dialog_cancel) {
            }
            .setRightAction(R.string.dialog_confirm) {
                exitImmediate()
            }
            .apply {
                setOnDismissListener {
                    onContinue()
                }
                setOnShowListener {
                    trackAction(this@showQuitDialog, "task_reminderFinishDialog_show")
                }
            }
            .show()
    }

    @SuppressLint("SetTextI18n")
    private fun showReward(coin: Int) {
        // Cancelling first restarts the animation even when rewards come in quick succession.
        rewardAnimator.cancel()
        rewardAnimator.start()
        findViewById<TextView>(R.id.tv_coin_count).text = "+$coin"
    }

    private fun playMusic() {
        // Play and pause are sent only while isHomeMusicOn is true, which defaults to true; every
        // command carries the selected track index.
        if (!(SharedPrefs.get(FocusApp.instance, "isHomeMusicOn", true) as Boolean)) {
            return
        }
        val intent = Intent(this, FocusMusicService::class.java).apply {
            val bundle = Bundle().apply {
                putInt(FocusMusicService.KEY_ACTION, FocusMusicService.ACTION_PLAY)
                putInt("index", indexOfMusicSelected)
                putBoolean("isTrackMusic", true)
            }
            putExtras(bundle)
        }
        startService(intent)
    }

    private fun pauseMusic() {
        if (!(SharedPrefs.get(FocusApp.instance, "isHomeMusicOn", true) as Boolean)) {
            return
        }
        val intent = Intent(this, FocusMusicService::class.java).apply {
            val bundle = Bundle().apply {
                putInt(FocusMusicService.KEY_ACTION, FocusMusicService.ACTION_PAUSE)
                putInt("index", indexOfMusicSelected)
                putBoolean("isTrackMusic", true)
            }
            putExtras(bundle)
        }
        startService(intent)
    }

    private fun stopMusic() {
        val intent = Intent(this, FocusMusicService::class.java).apply {
            val bundle = Bundle().apply {
                putInt(FocusMusicService.KEY_ACTION, FocusMusicService.ACTION_STOP)
                putInt("index", indexOfMusicSelected)
                putBoolean("isTrackMusic", true)
            }
            putExtras(bundle)
        }
        startService(intent)
    }


    /**
     * A custom theme applies only when a non-negative id matches a loaded theme; otherwise the
     * default layout is shown. The finish button's background must be a GradientDrawable or the
     * cast throws.
     */
    private fun setUpTheme() {
        Timber.i("isDefaultTheme:${isDefaultTheme()}")
        Timber.i("selectThemeId:$selectThemeId")
        val drawable =
            findViewById<AppCompatTextView>(R.id.tv_pre_stop).background as GradientDrawable
        // With an empty list the result is null and the default layout shows, even for a saved
        // custom id; the theme list subscription calls this again once themes arrive.
        val info = selectThemeId.let {
            if (themeList.isNotEmpty()) {
                themeList.firstOrNull { theme -> theme.id == it }
            } else {
                null
            }
        }
        // Themed mode shows the image, radar, mask and attention readout with a white-outlined
        // button; default mode shows the gradient background, timer, animations and progress bar
        // with a dark blue button.
        if (!isDefaultTheme() && info != null) {
            findViewById<AttentionBackgroundView>(R.id.bg).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(R.id.iv_theme).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_time_left).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.ll_anim_set).visibility = View.INVISIBLE
            findViewById<RadarView>(R.id.radar_view).visibility = View.VISIBLE
            findViewById<SeekBar>(R.id.progress_bar).visibility = View.INVISIBLE
            findViewById<View>(R.id.mask_layer).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tv_pre_stop).setTextColor(Color.WHITE)
            drawable.setStroke(dpToPx(this, 0.5f), Color.WHITE)
            Glide.with(this@BrisaNoWorkActivity).load(info.file)
                .into(findViewById<AppCompatImageView>(R.id.iv_theme))

            findViewById<LinearLayout>(R.id.ll_attention_value_container).visibility =
                View.VISIBLE
            findViewById<CurveChart>(R.id.chart).setDrawProgress(true)
        } else {
            findViewById<AttentionBackgroundView>(R.id.bg).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.iv_theme).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_time_left).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_anim_set).visibility = View.VISIBLE
            findViewById<RadarView>(R.id.radar_view).visibility = View.INVISIBLE
            findViewById<SeekBar>(R.id.progress_bar).visibility = View.VISIBLE
            findViewById<View>(R.id.mask_layer).visibility = View.INVISIBLE
            findViewById<AppCompatTextView>(R.id.tv_pre_stop).setTextColor(Color.parseColor("#FF172B88"))
            drawable.setStroke(dpToPx(this, 0.5f), Color.parseColor("#FF172B88"))

            findViewById<LinearLayout>(R.id.ll_attention_value_container).visibility =
                View.INVISIBLE
            findViewById<CurveChart>(R.id.chart).setDrawProgress(false)

        }
    }

    /**
     * True for any negative id, not only -1.
     */
    private fun isDefaultTheme() = selectThemeId < 0

    private fun updateAttentionChartView(attentionValue: Float) {
        if (viewModel.state == SessionState.Started) {
            findViewById<CurveChart>(R.id.chart).addValue(attentionValue)
        }
    }

    private fun watchHeadband() {
        // Nothing is subscribed once the task has ended.
        if (!isTaskBegin) {
            return
        }
        // Earlier status and attention subscriptions are disposed before resubscribing, so
        // repeated calls do not stack them.
        onStatusDispose?.dispose()
        onStatusDispose = HeadbandManager.statusFlow
            .subscribe({ status ->
                when (status) {
                    HeadbandStatus.DISCONNECTED, HeadbandStatus.CONNECTING -> {
                        updateHeadbandStatusView(false, R.drawable.ic_nav_lost_connection)
                        updateAttentionState(resources.getString(R.string.track_device_warning_tip19))
                    }
                    HeadbandStatus.NO_CONTACT, HeadbandStatus.CONTACTING -> {
                        updateHeadbandStatusView(false, R.drawable.ic_nav_no_contact)
                        updateAttentionState(resources.getString(R.string.track_device_warning_tip19))
                    }
                    HeadbandStatus.CONTACTED -> {
                        // A contacted headband that is streaming shows the tip17 text and the
                        // low-power icon; otherwise the OK icon appears and the state text is left
                        // as it was.
                        if (HeadbandManager.isStreaming) {
                            updateAttentionState(resources.getString(R.string.track_device_warning_tip17))
                            updateHeadbandStatusView(false, R.drawable.ic_nav_low_power)
                        } else {
                            updateHeadbandStatusView(true, R.drawable.ic_headband_status_ok)
                        }
                    }
                }
            }, {
                it.printStackTrace()
            })

        onAttentionDispose?.dispose()
        onAttentionDispose = HeadbandManager.attentionFlow
            .subscribe({
                // Values are dropped unless the task has begun and the headband is contacted;
                // while paused only the icon is updated and nothing is shown or uploaded.
                if (isTaskBegin && HeadbandManager.isContacted) {
                    updateHeadbandStatusView(true, R.drawable.ic_headband_status_ok)
                    if (!isPaused()) {
                        currentAttention = it
                        updateAttentionValue(currentAttention)
                        uploadAttention(currentAttention)
                    }
                }
            }, {
                it.printStackTrace()
            })

        // Keeps only the latest alpha and beta band values; this subscription is cleared in
        // onDestroy.
        HeadbandManager.brainWaveFlow.subscribe({
            currentAlpha = it.alpha
            currentHighBeta = it.highBeta
            currentLowBeta = it.lowBeta
        }, {
            it.printStackTrace()
        }).addTo(compositeDisposable)
    }


    private fun updateAttentionState(st: String) {
        // Writes the status and resets the number to "-" only while tracking, so a paused or
        // finished session keeps its last display.
        if (isTracking()) {
            findViewById<TextView>(R.id.state).text = st
            findViewById<TextView>(R.id.state).visibility = View.VISIBLE
            findViewById<TextView>(R.id.attention).text = "-"
            findViewById<AnimationSetView>(R.id.anim_set).updateState(st)
        }

    }

    private fun updateAttentionValue(attentionValue: Double) {
        if (isTracking()) {
            findViewById<RadarView>(R.id.radar_view).setAttention(attentionValue)

            if (attentionValue > 0.0) {
                // Formats to one decimal and splits at the dot so the whole and decimal parts are
                // appended separately, e.g. 72.46 gives "72.5", then "72" and ".5", with font size
                // 30 set after the decimal part.
                val str =
                    String.format("%.1f", attentionValue)
                val index = str.indexOf(".")
                val afterDot = str.substring(index)
                val beforeDot = str.substring(0, index)
                val value = SpanUtils().append(beforeDot).append(afterDot)
                    .setFontSize(30, true).create()
                findViewById<TextView>(R.id.attention).text =
                    value
                findViewById<TextView>(R.id.state).visibility = View.VISIBLE
            }

            // LOW excludes its minimum, MEDIUM includes only its minimum, HIGH includes both ends;
            // a value in none of them hides the label.
            if (attentionValue > AttentionLevel.LOW.min && attentionValue < AttentionLevel.LOW.max) {
                findViewById<TextView>(R.id.state).text =
                    resources.getString(AttentionLevel.LOW.titleRes)
            } else if (attentionValue >= AttentionLevel.MEDIUM.min && attentionValue < AttentionLevel.MEDIUM.max) {
                findViewById<TextView>(R.id.state).text =
                    resources.getString(AttentionLevel.MEDIUM.titleRes)
            } else if (attentionValue >= AttentionLevel.HIGH.min && attentionValue <= AttentionLevel.HIGH.max) {
                findViewById<TextView>(R.id.state).text =
                    resources.getString(AttentionLevel.HIGH.titleRes)
            } else {
                findViewById<TextView>(R.id.state).visibility = View.GONE
            }

            findViewById<AnimationSetView>(R.id.anim_set).updateAttention(attentionValue)
        }
    }

    private fun isTracking(): Boolean {
        return isTraining
    }


    private fun updateHeadbandStatusView(isOk: Boolean, resource: Int) {
        // Only while the task has begun: an OK status stops the breathing, any other rebuilds its
        // animation.
        if (isTaskBegin) {
            if (isOk) {
                stopHeadbandStatusBreathe()
            } else {
                headbandStatusBreathe()
            }
        }
    }

    private fun isPaused(): Boolean {
        return isPause
    }

    private fun stopHeadbandStatusBreathe() {
    }

    private fun lowAttentionRemind() {
        // With reminders off nothing happens; otherwise only a tracking event is logged.
        if (!isLowRemind) {
            return
        }
        EventTracker.track(27)
    }

    private fun onDone() {
        // Runs only while the session is not Done, then releases it and uploads the report in
        // lifecycleScope.
        if (viewModel.state != SessionState.Done) {
            viewModel.release()
            FocusApp.instance.removeDefaultNotification()
            uploadReport(lifecycleScope, viewModel)
        }
    }

    private fun cancelHomeWorkDialog() {
        // Same pattern as the finish-early button: a running session is paused while the dialog is
        // up and is restarted on return only if it has not reached Done.
        val isStarted = viewModel.state == SessionState.Started
        if (isStarted) {
            viewModel.pause()
        }
        showQuitDialog {
            if (isStarted && viewModel.state != SessionState.Done) {
                viewModel.start()
            }
        }
    }

    private fun getThemeData() {
        // The loading indicator stays up until either callback runs; the first callback's value
        // goes to handleError, and the toast appears only when handleError returns false.
        showLoading()
        viewModel.fetchThemeList({
            if (!handleError(it)) {
                AppUtils2.app.showToast(AppUtils2.app.getString(R.string.homework_tip30))
            }
            hideLoading()
        }, {
            hideLoading()
        })
    }

    @SuppressLint("InflateParams")
    fun showPopupWindow(onDismiss: () -> Unit) {
        // Any popup still showing is dismissed, and a new 120 x 250 dp focusable popup is built on
        // each call.
        popupWindow?.let {
            if (it.isShowing) {
                it.dismiss()

            }
        }
        val view =
            LayoutInflater.from(this).inflate(
                R.layout.focus_home_work_music_setting_pop_layout, null
            )
        view?.let {
            popupWindow =
                PopupWindow(
                    it,   //传入自定义的View布局
                    dpToPx(this, 120f),   //宽度
                    dpToPx(this, 250f),  //高度
                )
            popupWindow?.isFocusable = true  //设置PopuWindow可获得焦点
            popupWindow?.setBackgroundDrawable(
                ColorDrawable(
                    Color.TRANSPARENT
                )
            )

            popupWindow?.apply {
                setOnDismissListener {
                    onDismiss()
                }
            }

            // The toggles start from the stored settings, each defaulting to on when unset except
            // offline pause, which comes from isAutoPause.
            if (SharedPrefs.get(FocusApp.instance, "isHomeMusicOn", true) as Boolean) {
                it.findViewById<ToggleButton>(R.id.tb_music).setToggleOn()
            } else {
                it.findViewById<ToggleButton>(R.id.tb_music).setToggleOff()
            }

            if (SharedPrefs.get(FocusApp.instance, "isHomeLowRemind", true) as Boolean) {
                it.findViewById<ToggleButton>(R.id.tb_low_remind).setToggleOn()
            } else {
                it.findViewById<ToggleButton>(R.id.tb_low_remind).setToggleOff()
            }
            if (isAutoPause()) {
                it.findViewById<ToggleButton>(R.id.tb_offline_pause).setToggleOn()
            } else {
                it.findViewById<ToggleButton>(R.id.tb_offline_pause).setToggleOff()
            }

            it.findViewById<ToggleButton>(R.id.tb_offline_pause).setOnToggleChanged { on ->
                setAutoPause(on)
                trackAction(this, "trainingPage_offlineStopSwitch_click")
            }

            // The switch is saved at once and takes effect at once: on plays music, off stops it.
            it.findViewById<ToggleButton>(R.id.tb_music).setOnToggleChanged { on ->
                SharedPrefs.put(FocusApp.instance, "isHomeMusicOn", on)
                if (on) {
                    playMusic()
                } else {
                    stopMusic()
                }
                trackAction(this, "trainingPage_focusToneSwitch_click")
            }

            it.findViewById<ToggleButton>(R.id.tb_low_remind).setOnToggleChanged { on ->
                isLowRemind = on
                // Turning the reminder on or off also resets the low-attention count.
                lowAttentionCount = 0
                SharedPrefs.put(FocusApp.instance, "isHomeLowRemind", on)
                trackAction(this, "trainingPage_lowfocusToneSwitch_click")
            }

            popupWindow?.showAsDropDown(
                findViewById<NavigationBar>(R.id.nav_bar).getRightIconView(),
                0,
                0,
                Gravity.BOTTOM
            )
        } ?: run {
            // When inflation yields no view the field is cleared and nothing is shown.
            popupWindow = null
        }
    }

    override fun onBackPressed() {
        // finishIfRequired may handle the back press itself; otherwise the quit dialog opens.
        if (!viewModel.finishIfRequired(this)) {
            cancelHomeWorkDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("BrisaNoWorkActivity, onCreate")
        setContentView(R.layout.focus_activity_home_work_layout)
        // The theme fetch starts before initView subscribes to the theme list, and initView runs
        // before initViewModel starts the session.
        getThemeData()
        initView()
        initViewModel()
        initLiveRoomList()
        initHeadbandHint()
    }

    override fun onDestroy() {
        // The popup is dismissed before super.onDestroy; the music, animation, chart, notification
        // and all subscriptions are cleaned up after it.
        popupWindow?.dismiss()
        super.onDestroy()
        stopMusic()
        alphaAnimation?.cancel()
        findViewById<CurveChart>(R.id.chart).release()
        FocusApp.instance.removeDefaultNotification()
        compositeDisposable.clear()
        onStatusDispose?.dispose()
        onAttentionDispose?.dispose()
    }

    override fun onPause() {
        super.onPause()
        if (isTracking()) {
            // While tracking, leaving the screen posts an ongoing notification that reopens this
            // activity.
            FocusApp.instance.sendNotification(
                NotificationData(
                    BrisaNoWorkActivity::class.java,
                    getString(R.string.in_homework),
                    String.format(getString(R.string.remaining_min), ""),
                    0L,
                    false
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        FocusApp.instance.removeDefaultNotification()
        // Every resume restarts the session until it is Done.
        if (viewModel.state != SessionState.Done)
            viewModel.start()
    }

    override fun onStop() {
        super.onStop()
        // Only a session counted as started is paused; onResume restarts it unless it is Done.
        if (viewModel.isTaskStarted.not()) return
        viewModel.pause()
    }

    /**
     * The wear and connection icons pause the task and open the contact guide; the task restarts
     * from the guide's callback, or on dismiss when that callback has not run.
     */
    private fun bindHeadbandIcons() {
        findViewById<View>(R.id.wear_icon).setOnClickListener {
            viewModel.pause()
            ContactGuideDialog(
                    this,
                    {
                        viewModel.start()
                    }
            ).apply {
                setOnDismissListener {
                    if (!viewModel.isTaskStarted) {
                        viewModel.start()
                    }
                }
                setOnShowListener {
                    trackAction(this@BrisaNoWorkActivity, "dialog_headbandWearIncorrect_show")
                }
            }.show()
            trackAction(this, "wearError_introVedio")
        }
        findViewById<View>(R.id.bluetooth_icon).setOnClickListener {
            viewModel.pause()
            ContactGuideDialog(this, {
                viewModel.start()
            }).apply {
                show()
                setOnDismissListener {
                    if (!viewModel.isTaskStarted) {
                        viewModel.start()
                    }
                }
            }
            trackAction(this, "connectError_goConnect")
        }
    }

    /**
     * Keep going after time is up: one more block of defaultMin minutes. The bar is in seconds and
     * covers only the newly added block, starting again from 0.
     */
    private fun keepGoing() {
        addTimeCount++
        duration = (durationSet + addTimeCount * defaultMin) * 60 * 1000L
        findViewById<SeekBar>(R.id.progress_bar).max = defaultMin * 60
        findViewById<SeekBar>(R.id.progress_bar).progress = 0
        // The view model gets the block in milliseconds, e.g. 5 minutes is 300,000; with
        // durationSet 30 the chart grows to 35 minutes, 2100 s.
        viewModel.addTime(defaultMin * 60L * 1000)
        viewModel.start()
        findViewById<CurveChart>(R.id.chart).setDuration(duration / 1000)
    }

    private fun showPauseDialog() {
        // Both dialog callbacks restart the session; it is paused after the dialog is built and
        // before it is shown.
        val dialog = showRestTimeDialog({
            viewModel.start()
        }, {
            viewModel.start()
        })

        viewModel.pause()

        dialog.show()
    }

    private fun stopTraining() {

        // Releases the session without uploading a report and closes the screen.
        viewModel.release()

        finish()
    }

    private fun exitImmediate() {
        // Logs the exit event before stopping the session.
        trackAction(this, EVENT_EXIT_TASK)
        stopTraining()
    }


}
