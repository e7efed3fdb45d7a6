/*
 * Connects a HeadbandSession to the headband's connection status, attention readings, on-screen
 * hints, timers and reward animations. Most session helpers go through observeTaskState, which
 * forwards each session state to an action, and they keep their subscriptions in
 * CompositeDisposables that are cleared when the session pauses, finishes or is released. Contact
 * guides react to a lost contact in a running session in one of two ways: if the offline-paused
 * preference is set, they pause the session and show a dialog; otherwise they set connectionState.
 * Attention is re-emitted through a subject, and timer values fill the gaps between real readings.
 * Reward binders fire repeatedly while attention stays below 35 or above 65.
 */
package app.focus.attention

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.android.ui.addTo
import app.context.AppUtils2
import app.android.ui.dp
import app.common2.isHeadbandReady
import app.reward.analytics.trackAction
import app.headband.HeadbandManager
import app.headband.isAboveNoContact
import app.headband.isContacted
import app.headband.isStatusContacted
import q.a.b.i.prompts.PromptStrings
import app.reward.dialog.ContactGuideDialog
import app.util.SharedPrefs
import app.util.WifiUtils
import app.rxlife.subscribe
import com.orhanobut.logger.Logger
import com.github.florent37.viewanimator.ViewAnimator
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.Job
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.extension.onLifecycleStart
import tech.velvivan.focusnow.extension.onLifecycleStop
import tech.velvivan.focusnow.train.model.EEG
import tech.velvivan.focusnow.utility.network.NetworkListener
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus
import timber.log.Timber
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * headbandWasValid records whether contact was last seen as good, so the guide reacts once per
 * loss of contact. When contact is lost in a Started session, it either pauses and shows the
 * dialog or sets connectionState to true. It then stays silent until a contacted status sets the
 * flag again. The subscription is cleared when the session reaches Done or Released.
 */
fun HeadbandSession.bindHeadbandContactGuide(context: Context, startWhenDismiss: Boolean = true) {
    var headbandWasValid = HeadbandManager.instance.isContacted
    val disposables = CompositeDisposable()
    observeTaskState {
        if (it == HeadbandSession.SessionState.Done || it == HeadbandSession.SessionState.Released) {
            disposables.clear()
        }
    }
    val disposable = HeadbandManager.instance.statusFlow
        .subscribe {
            // The status is mirrored before branching, so observers of status see every emission,
            // including ones that change nothing else.
            status.value = it
            Timber.d("headbandContactGuide, meditationOfflinePaused = ${isMeditationOfflinePaused()}")
            when {
                it.isStatusContacted -> {
                    headbandWasValid = true
                    connectionState.value = false
                }
                // This branch is reached only when isStatusContacted is false, because when takes
                // the first branch that matches.
                it.isAboveNoContact -> {
                    if (state == HeadbandSession.SessionState.Started && headbandWasValid) {
                        if (isMeditationOfflinePaused()) {
                            pause()
                            // The lambda passed to ContactGuideDialog calls start(). The dismiss
                            // listener below calls start() too, but only when startWhenDismiss is
                            // set and the session is not already started, so the session is not
                            // started twice.
                            val dialog = ContactGuideDialog(context) {
                                start()
                            }
                            dialog.setOnDismissListener {
                                if (startWhenDismiss && !isTaskStarted) {
                                    start()
                                }
                            }
                            dialog.setOnShowListener {
                                context.trackAction("dialog_headbandWearIncorrect_show")
                            }
                            dialog.show()
                        } else {
                            connectionState.value = true
                        }
                    }
                    // The flag is cleared whether or not a dialog was shown, so a second bad
                    // status in a row does nothing.
                    headbandWasValid = false
                }
                // This branch does the same pause-and-dialog step as the one above but sets no
                // show listener, so no show event is tracked when the headband disconnects.
                it == HeadbandStatus.DISCONNECTED || it ==HeadbandStatus.CONNECTING -> {
                    if (state == HeadbandSession.SessionState.Started && headbandWasValid) {
                        if (isMeditationOfflinePaused()) {
                            pause()
                            val contactGuideDialog = ContactGuideDialog(context) { start() }
                            contactGuideDialog.show()
                            contactGuideDialog.setOnDismissListener {
                                if (startWhenDismiss && !isTaskStarted) {
                                    start()
                                }
                            }
                        } else {
                            connectionState.value = true
                        }
                    }
                    headbandWasValid = false
                }
            }
        }
    disposable.addTo(disposables)
}

/**
 * Same flow as bindHeadbandContactGuide. The difference is that isHomeworkOfflinePaused decides
 * between showing the dialog and setting connectionState, and the preference is logged only inside
 * the Started branch.
 */
fun HeadbandSession.bindHeadbandContactGuideForHomework(context: Context, startWhenDismiss: Boolean = true) {
    var headbandWasValid = HeadbandManager.instance.isContacted
    val disposables = CompositeDisposable()
    observeTaskState {
        if (it == HeadbandSession.SessionState.Done || it == HeadbandSession.SessionState.Released) {
            disposables.clear()
        }
    }
    val disposable = HeadbandManager.instance.statusFlow
        .subscribe {
            status.value = it
            when {
                it.isStatusContacted -> {
                    headbandWasValid = true
                    connectionState.value = false
                }
                it.isAboveNoContact -> {
                    if (state == HeadbandSession.SessionState.Started && headbandWasValid) {
                        Timber.d("homeworkOfflinePaused = ${isHomeworkOfflinePaused()}")
                        if (isHomeworkOfflinePaused()) {
                            pause()
                            val dialog = ContactGuideDialog(context) {
                                start()
                            }
                            dialog.setOnDismissListener {
                                if (startWhenDismiss && !isTaskStarted) {
                                    start()
                                }
                            }
                            dialog.setOnShowListener {
                                context.trackAction("dialog_headbandWearIncorrect_show")
                            }
                            dialog.show()
                        } else {
                            connectionState.value = true
                        }
                    }
                    headbandWasValid = false
                }
                it == HeadbandStatus.DISCONNECTED || it ==HeadbandStatus.CONNECTING -> {
                    if (state == HeadbandSession.SessionState.Started && headbandWasValid) {
                        Timber.d("homeworkOfflinePaused = ${isHomeworkOfflinePaused()}")
                        if (isHomeworkOfflinePaused()) {
                            pause()
                            val contactGuideDialog = ContactGuideDialog(context) { start() }
                            contactGuideDialog.show()
                            contactGuideDialog.setOnDismissListener {
                                if (startWhenDismiss && !isTaskStarted) {
                                    start()
                                }
                            }
                        } else {
                            connectionState.value = true
                        }
                    }
                    headbandWasValid = false
                }
            }
        }
    disposable.addTo(disposables)
}


/**
 * Reads the stored flag, with false used when the key is unset, and casts the result to Boolean.
 */
fun isMeditationOfflinePaused() =
    SharedPrefs.get(AppUtils2.getApplication().applicationContext, "meditation_off_line_paused", false) as Boolean

fun isHomeworkOfflinePaused() =
    SharedPrefs.get(AppUtils2.getApplication().applicationContext, "homework_offline_paused", false) as Boolean

/**
 * Writes the flag that isHomeworkOfflinePaused reads on later status changes.
 */
fun setHomeworkOfflinePaused(paused: Boolean) {
    SharedPrefs.put(AppUtils2.getApplication().applicationContext, "homework_offline_paused", paused)
}

/**
 * Three sources refresh the hint, and each subscription is tied to owner. Attention readings show
 * the low-power hint while streaming. Status changes run applyHintForStatus. Network changes run
 * it again with the current status, because the Wi-Fi checks feed the not-connected message.
 */
fun bindHeadbandHint(owner: LifecycleOwner, view: TextView, resumeNormalState: () -> Unit = {}) {
    HeadbandManager.instance.attentionFlow
        .subscribe(owner) {
            if (HeadbandManager.instance.isStreaming) {
                view.showLowPowerHint()
            }
        }

    // The current status is emitted first so the hint is correct at once, and then every later
    // change follows.
    val statusFlow = Observable.just(HeadbandManager.instance.connectedStatus)
        .concatWith(HeadbandManager.instance.statusFlow)
    statusFlow.subscribe(owner) {
        applyHintForStatus(view, resumeNormalState, it)
    }

    NetworkListener(view.context, owner.lifecycle, object : NetworkListener.Listener {
        override fun onNetworkChanged(intent: Intent) {
            applyHintForStatus(view, resumeNormalState, HeadbandManager.instance.connectedStatus)
        }
    })
}

/**
 * Checks run in order and the first match wins. If isAboveNoContact is false, the message is
 * chosen by Wi-Fi state and then by headband readiness. If isAboveNoContact is true but the
 * headband is not contacted, the no-contact hint is shown. If the headband is contacted but not
 * streaming, the hint is hidden and resumeNormalState runs. Otherwise the low-power hint is shown.
 */
fun applyHintForStatus(view: TextView, resumeNormalState: () -> Unit, status: HeadbandStatus) {
    when {
        !status.isAboveNoContact -> {
            when {
                !WifiUtils.isWifiEnabled() -> view.setHintTextRes(R.string.no_wifi_hint)
                !isHeadbandReady() -> view.setHintTextRes(R.string.not_same_wifi_hint)
                else -> view.setHintTextRes(R.string.headband_not_connected_hint2)
            }
        }
        // Sets the text directly rather than through setHintText and forces the view visible.
        !status.isStatusContacted -> {
            view.visibility = View.VISIBLE
            view.setText(R.string.headband_no_contacted_hint)
        }
        !HeadbandManager.instance.isStreaming -> {
            view.text = ""
            view.visibility = View.GONE
            resumeNormalState()
        }
        else -> view.showLowPowerHint()
    }
}

/**
 * An empty text hides the view and clears it. A non-empty text shows the view and is assigned only
 * when it differs from the text already shown.
 */
fun TextView.setHintText(text: String) {
    if (text.isNotEmpty()) {
        this.visibility = View.VISIBLE
        if (this.text != text) {
            this.text = text
        }
    } else {
        this.visibility = View.GONE
        this.text = text
    }
}

fun TextView.setHintTextRes(textRes: Int) {
    val text = context.getString(textRes)
    setHintText(text)
}

/**
 * The format argument is the smoothing factor as a rounded percentage; for example, 0.456 × 100 =
 * 45.6, which becomes 46.
 */
fun TextView.showLowPowerHint() {
    setHintText(
        context.getString(R.string.headband_low_power_hint).format(
            (HeadbandManager.instance.smoothingFactor * 100).roundToInt()
        )
    )
}

/**
 * Returns a PublishSubject, so subscribers get only values emitted after they subscribe. Started
 * runs subscribeAttention; Paused, Done and Released clear disposables, which also stops the timer
 * feeding mock values. Released then completes the subject. If the session is already Started when
 * this is called, the subject is fed straight away.
 */
fun HeadbandSession.createAttentionFlow(withMock: Boolean = true, defaultValue: Float = 0f): Observable<Float> {
    val subject = PublishSubject.create<Float>()

    val disposables = CompositeDisposable()
    val mockDisposables = CompositeDisposable()
    observeTaskState {
        when (it) {
            HeadbandSession.SessionState.Started -> subscribeAttention(disposables, mockDisposables, withMock, subject, defaultValue)
            HeadbandSession.SessionState.Paused -> disposables.clear()
            HeadbandSession.SessionState.Done, HeadbandSession.SessionState.Released -> disposables.clear()
            else -> {}
        }

        if (it == HeadbandSession.SessionState.Released) {
            subject.onComplete()
        }
    }
    if (state == HeadbandSession.SessionState.Started) {
        subscribeAttention(disposables, mockDisposables, withMock, subject, defaultValue)
    }
    return subject
}

/**
 * The gap timer first fires 1.5 s after it is started and then every 1 s, and each real reading
 * restarts it. Mock values therefore appear only after 1.5 s without a reading. For example, with
 * withMock true, a reading of 42 followed by silence gives 42 once, then 42 again at 1.5 s, 2.5 s,
 * and so on. With withMock false, the gap values are 0f.
 */
fun subscribeAttention(
    disposables: CompositeDisposable,
    mockDisposables: CompositeDisposable,
    withMock: Boolean,
    subject: PublishSubject<Float>,
    defaultValue: Float
) {
    // -1 means no real value has arrived yet, so nextMock takes values from mockValues until a
    // positive reading is stored.
    var lastAttention = -1f
    val mockValues = arrayOf(0f)
    var mockIndex = 0
    fun nextMock(): Float {
        return if (lastAttention > 0f) {
            lastAttention
        } else {
            mockValues[mockIndex].also {
                // The index wraps around; with the single entry here it stays at 0.
                mockIndex = (mockIndex + 1) % mockValues.size
            }
        }
    }
    // Restarted on every real value, so mock values only fill gaps in the attention stream
    fun startMockTimer() {
        // Clearing disposes the previous timer, so only one gap timer runs at a time.
        mockDisposables.clear()
        // The timer is added to both composites, so clearing either one stops it.
        Observable.interval(1500L, 1_000L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val value = if (withMock) nextMock() else 0f
                Logger.d("mock attention value $value")
                subject.onNext(value)
            }.addTo(mockDisposables, disposables)
    }

    startMockTimer()

    HeadbandManager.instance
        .attentionFlow
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
            startMockTimer()
            Logger.d("attention value $it")
            // Readings below defaultValue are raised to it; for example, with a default of 20, a
            // reading of 12 is emitted as 20.
            val value = if (it < defaultValue) defaultValue else it.toFloat()
            subject.onNext(value)
            // Stored after emitting, so the next gap value repeats the last real value.
            lastAttention = value
        }.addTo(disposables)
}

/**
 * Does nothing if the session is already Released. Otherwise it forwards every state change to
 * action, and after passing on Released it disposes its own subscription.
 */
fun HeadbandSession.observeTaskState(action: (HeadbandSession.SessionState) -> Unit) {
    if (state != HeadbandSession.SessionState.Released) {
        val disposables = CompositeDisposable()
        onStateChange().subscribe {
            if (it == HeadbandSession.SessionState.Released) {
                action(it)
                disposables.clear()
            } else {
                action(it)
            }
        }.addTo(disposables)
    }
}

/**
 * Pauses and resumes the session with the lifecycle and binds the hint view. The contact guide is
 * bound only when startWhenDismiss is false, which means it is skipped with the default argument.
 */
fun HeadbandSession.bindHeadbandGuide(owner: LifecycleOwner, context: Context, tip: TextView, startWhenDismiss: Boolean = true) {
    owner.bindTaskToLifecycle(this)
    bindHeadbandHint(owner, tip)
    if (!startWhenDismiss) {
        bindHeadbandContactGuide(context, startWhenDismiss)
    }
}

/**
 * Only Started runs the collector; every other state stops it.
 */
fun HeadbandSession.bindEegHelper(eegHelper: AttentionCollector) {
    observeTaskState {
        when (it) {
            HeadbandSession.SessionState.Started -> eegHelper.start()
            else -> eegHelper.stop()
        }
    }
}

/**
 * States not listed are ignored, so the reporter keeps its current run.
 */
fun HeadbandSession.bindEegReporter(eegReporter: EegReporter) {
    observeTaskState {
        when (it) {
            HeadbandSession.SessionState.Started -> eegReporter.start()
            HeadbandSession.SessionState.Paused -> eegReporter.stop()
            HeadbandSession.SessionState.Done, HeadbandSession.SessionState.Released -> {
                eegReporter.stop()
            }
            else -> {}
        }
    }
}

fun createRewardAnimatorForTip(rewardView: View, view: TextView?) =
    createRewardAnimator(rewardView, view, PromptStrings.lowAttentionTexts)

fun createDefaultRewardAnimator(rewardView: View, tip: TextView) =
    createRewardAnimator(rewardView, tip, PromptStrings.relaxRewardTexts)

/**
 * The reward view animates for 500 ms from the pose set by resetRewardView to scale 1 and no
 * offset. On start, the tip's text and visibility are saved and a random reward string is shown.
 * One second after the animation stops, the view is reset, and the tip is restored only if it
 * still shows this run's reward text. This keeps any newer hint written in the meantime.
 */
fun createRewardAnimator(rewardView: View, tip: TextView?, rewardStrings: Array<String>): ViewAnimator {
    var rewardText = ""
    var lastTipText: CharSequence? = tip?.text
    var lastTipVisibility: Int? = tip?.visibility
    resetRewardView(rewardView)
    val rewardAnimator = ViewAnimator.animate(rewardView)
        .onStart {
            resetRewardView(rewardView)
            if (tip != null) {
                lastTipText = tip.text
                lastTipVisibility = tip.visibility
                tip.visibility = View.VISIBLE
                rewardText = rewardStrings.random()
                tip.text = rewardText
            }
        }
        .onStop {
            rewardView.postDelayed({
                resetRewardView(rewardView)
                if (tip != null && tip.text == rewardText) {
                    if (lastTipText != rewardText) {
                        // The saved visibility is non-null here, because it was read from the same
                        // non-null tip.
                        tip.visibility = lastTipVisibility!!
                        tip.text = lastTipText
                    } else {
                        tip.visibility = View.INVISIBLE
                        tip.text = ""
                    }
                }
            }, 1_000L)
        }
        .duration(500L)
        .translationY(0f)
        .scaleX(1f)
        .scaleY(1f)
        .interpolator(LinearInterpolator())
        .accelerate()
    // Applying the linear interpolator again after accelerate() makes linear the last interpolator
    // set on the returned animator.
    rewardAnimator.interpolator(LinearInterpolator())
    return rewardAnimator
}

/**
 * While Started, a reading below 35 starts a 10 s timer that calls onReward and then restarts
 * itself, and a reading of 35 or more cancels it. For example, 25 s of readings at 30 gives
 * rewards at 10 s and 20 s. Losing contact cancels the timer but leaves inLowAttention true, so a
 * new timer starts only after attention reaches 35 and drops again.
 */
fun HeadbandSession.bindLowAttentionReward(onReward: () -> Unit) {
    val rewardDisposable = CompositeDisposable()
    val disposable = CompositeDisposable()
    var inLowAttention = false

    fun startLowAttentionTimer() {
        inLowAttention = true
        // The timer is held in both composites: rewardDisposable cancels only the timer, and
        // disposable also stops monitoring.
        Observable.timer(10_000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onReward()
                startLowAttentionTimer()
            }.addTo(disposable, rewardDisposable)
    }

    fun monitorLowAttention(minAttention: Int) {
        HeadbandManager.instance.attentionFlow
            .subscribe {
                Timber.d("receive attention $it")
                if (!inLowAttention && it < minAttention) {
                    startLowAttentionTimer()
                } else if (inLowAttention && it >= minAttention) {
                    inLowAttention = false
                    rewardDisposable.clear()
                }
            }.addTo(disposable)
        HeadbandManager.instance.statusFlow
            .subscribe {
                if (!it.isStatusContacted && inLowAttention) {
                    rewardDisposable.clear()
                }
            }.addTo(disposable)
    }

    observeTaskState {
        when (it) {
            HeadbandSession.SessionState.Started -> monitorLowAttention(35)
            HeadbandSession.SessionState.Paused, HeadbandSession.SessionState.Done, HeadbandSession.SessionState.Released -> {
                // Reset so that a resume while attention is still below 35 starts a new timer.
                inLowAttention = false
                disposable.clear()
            }
            else -> {}
        }
    }
}

/**
 * Sets the starting pose for the reward animation: visible but scaled to 0 and shifted 30 dp down.
 */
fun resetRewardView(rewardView: View) {
    rewardView.visibility = View.VISIBLE
    rewardView.scaleX = 0f
    rewardView.scaleY = 0f
    rewardView.translationY = dp(30f).toFloat()
}

/**
 * Mirrors bindLowAttentionReward with the opposite condition. Readings strictly above 65 start a
 * repeating timer of delay ms, and a reading of 65 or less cancels it.
 */
fun HeadbandSession.bindHighAttentionReward(delay: Long = 10_000L, onReward: () -> Unit) {
    val disposable = CompositeDisposable()
    val rewardDisposable = CompositeDisposable()
    var inHighAttention = false

    fun startHighAttentionTimer() {
        inHighAttention = true
        Observable.timer(delay, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onReward()
                startHighAttentionTimer()
            }.addTo(disposable, rewardDisposable)
    }

    fun monitorHighAttention(maxAttention: Int) {
        HeadbandManager.instance.attentionFlow
            .subscribe {
                Timber.d("receive attention $it")
                if (!inHighAttention && it > maxAttention) {
                    startHighAttentionTimer()
                } else if (inHighAttention && it <= maxAttention) {
                    inHighAttention = false
                    rewardDisposable.clear()
                }
            }.addTo(disposable)
        HeadbandManager.instance.statusFlow
            .subscribe {
                if (!it.isStatusContacted && inHighAttention) {
                    rewardDisposable.clear()
                }
            }.addTo(disposable)
    }

    observeTaskState {
        when (it) {
            HeadbandSession.SessionState.Started -> monitorHighAttention(65)
            HeadbandSession.SessionState.Paused, HeadbandSession.SessionState.Done, HeadbandSession.SessionState.Released -> {
                inHighAttention = false
                disposable.clear()
            }
            else -> {}
        }
    }
}


/**
 * On stop, the lifecycle remembers whether the task was running and pauses it even if it was not.
 * On start, it resumes the task only if it was running, so a task paused by the user stays paused.
 */
fun LifecycleOwner.bindTaskToLifecycle(task: HeadbandSession) {
    var shouldResume = false
    onLifecycleStop {
        shouldResume = task.isTaskStarted
        task.pause()
    }
    onLifecycleStart {
        if (shouldResume) {
            task.start()
        }
    }
}

/**
 * Done is not mapped, so the timer is left as it is when the session finishes and is cancelled
 * only on Released.
 */
fun HeadbandSession.bindTimerToState(timer: RestTimer) {
    observeTaskState {
        when (it) {
            HeadbandSession.SessionState.Started -> timer.start()
            HeadbandSession.SessionState.Paused -> timer.pause()
            HeadbandSession.SessionState.Released -> timer.cancel()
            else -> {}
        }
    }
}

fun HeadbandSession.doOnReleased(action: () -> Unit) {
    observeTaskState {
        if (it == HeadbandSession.SessionState.Released) {
            action()
        }
    }
}

// The disposables handed to action are cleared whenever the task leaves the started state
fun HeadbandSession.doWhileStarted(action: (CompositeDisposable) -> Unit) {
    val disposables = CompositeDisposable()
    observeTaskState {
        when (it) {
            // Each new Started calls action again with the same composite, which stays usable
            // after clear().
            HeadbandSession.SessionState.Started -> action(disposables)
            else -> disposables.clear()
        }
    }
}

// The job started by action is cancelled whenever the task leaves the started state
fun HeadbandSession.launchWhileStarted(action: () -> Job) {
    var job: Job? = null
    observeTaskState {
        // The job is replaced on Started and set to null after being cancelled in any other state.
        job = when (it) {
            HeadbandSession.SessionState.Started -> action()
            else -> {
                job?.cancel()
                null
            }
        }
    }
}

/**
 * True only in the Started state; Paused, Done and Released all give false.
 */
val HeadbandSession.isTaskStarted: Boolean
    get() = state == HeadbandSession.SessionState.Started

/**
 * Maps the six timestamp and signal fields by name from EEG into EEGData.
 */
fun EEG.toEegData(): EEGData =
    EEGData(
        startTimestamp = startTimestamp,
        endTimestamp = endTimestamp,
        alphaData = alphaData,
        betaData = betaData,
        attentionData = attentionData,
        dataTimestamps = dataTimestamps
    )
