/*
 * Tracks a headband session's life inside a ViewModel. start, pause, release and destroy move
 * state among Idle, Started, Paused, Done and Released, and updateState drops repeats, so
 * onStateChange observers see only real changes. The started flag marks an active run; release and
 * destroy clear it and remove the app's default notification.
 */
package app.focus.attention

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.common2.ignoreAction as consumeAction
import io.reactivex.subjects.PublishSubject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus

open class TaskStateViewModel : ViewModel(), HeadbandSession {

    final override var state: HeadbandSession.SessionState = HeadbandSession.SessionState.Idle
        private set

    private var started: Boolean = false

    /**
     * A PublishSubject keeps no last value, so late subscribers must read state for the current
     * one.
     */
    private val stateSubject = PublishSubject.create<HeadbandSession.SessionState>()

    private val startedData = MutableLiveData<Boolean>(false)
    /**
     * Exposes the same instance as startedData, which starts out false.
     */
    override val connectionState: MutableLiveData<Boolean>
        get() = startedData

    private val headbandStatus: MutableLiveData<HeadbandStatus> = MutableLiveData()
    override val status: MutableLiveData<HeadbandStatus>
        get() = headbandStatus

    init {
        consumeAction { release() }
    }

    private fun updateState(newState: HeadbandSession.SessionState) {
        if (state == newState) return
        state = newState
        if (newState == HeadbandSession.SessionState.Started) {
            started = true
        }
        stateSubject.onNext(newState)
    }

    override fun pause() {
        if (state != HeadbandSession.SessionState.Started) return
        updateState(HeadbandSession.SessionState.Paused)
    }

    /**
     * Allowed from Idle, Paused or Done, so a finished session can run again; from Started or
     * Released it does nothing.
     */
    override fun start() {
        if (state == HeadbandSession.SessionState.Idle
            || state == HeadbandSession.SessionState.Paused
            || state == HeadbandSession.SessionState.Done
        ) {
            started = true
            updateState(HeadbandSession.SessionState.Started)
        }
    }

    /**
     * Valid only from Started or Paused; a second call, or a call before start, throws
     * IllegalStateException. onRelease runs last, after the notification is removed.
     */
    override fun release() {
        if (state != HeadbandSession.SessionState.Started && state != HeadbandSession.SessionState.Paused) {
            throw IllegalStateException("Illegal state ${state.name}")
        }
        started = false
        updateState(HeadbandSession.SessionState.Done)
        FocusApp.instance.removeDefaultNotification()
        onRelease()
    }

    /** Runs after release() has moved the session to Done; subclasses free what a run held. */
    open fun onRelease() {}

    /**
     * Unlike release, this has no state check and does not call onRelease.
     */
    override fun destroy() {
        started = false
        updateState(HeadbandSession.SessionState.Released)
        FocusApp.instance.removeDefaultNotification()
    }

    /** The screen is gone for good: the session ends with it, its clock, rewards and EEG too. */
    override fun onCleared() {
        destroy()
        super.onCleared()
    }

    override fun onStateChange(): Observable<HeadbandSession.SessionState> {
        // Each call returns a new stream delivering on the main thread.
        return stateSubject.observeOn(AndroidSchedulers.mainThread())
    }

    fun isStarted(): Boolean {
        return started
    }
}
