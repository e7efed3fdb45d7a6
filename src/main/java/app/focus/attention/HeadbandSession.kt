package app.focus.attention

import androidx.lifecycle.LiveData
import io.reactivex.Observable
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus

/**
 * A headband run driven by start, pause and release, with state changes observable.
 */
interface HeadbandSession {
    fun start()

    fun pause()

    fun release()

    val state: SessionState

    val headbandStatus: LiveData<HeadbandStatus>

    val connectionState: LiveData<Boolean>

    fun onStateChange(): Observable<SessionState>

    enum class SessionState {
        Idle, Started, Paused, Done, Released
    }
}
