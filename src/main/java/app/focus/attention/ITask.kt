package app.focus.attention

import io.reactivex.Observable

/**
 * A task whose run state can be read and observed. HeadbandSession is the full headband session;
 * ITask.State names the same states for code that only follows the task.
 */
interface ITask {
    val state: HeadbandSession.SessionState

    fun onStateChange(): Observable<HeadbandSession.SessionState>

    object State {
        val Idle = HeadbandSession.SessionState.Idle
        val Started = HeadbandSession.SessionState.Started
        val Paused = HeadbandSession.SessionState.Paused
        val Done = HeadbandSession.SessionState.Done
        val Released = HeadbandSession.SessionState.Released
    }
}
