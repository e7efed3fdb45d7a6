/*
 * Lifecycle contract for a headband task: start, pause, release and destroy, with state changes
 * moving through the SessionState values and with status and connection published as LiveData.
 */
package app.focus.attention

import androidx.lifecycle.MutableLiveData
import io.reactivex.Observable
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus

interface HeadbandSession : ITask {
    fun start()

    fun pause()

    fun release()

    fun destroy()

    override val state: SessionState

    val status: MutableLiveData<HeadbandStatus>

    val connectionState: MutableLiveData<Boolean>

    override fun onStateChange(): Observable<SessionState>

    enum class SessionState {
        Idle, Started, Paused, Done, Released
    }
}
