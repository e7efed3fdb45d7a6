/*
 * Ties an elapsed timer to a session's task state: Started resumes it, Paused pauses it, and Done
 * or Released stops it, while any other state leaves it as it is.
 */
package app.train.game

import app.focus.attention.ElapsedTimer
import app.focus.attention.HeadbandSession
import app.focus.attention.observeTaskState

fun HeadbandSession.bindTimer(timer: ElapsedTimer) {
    observeTaskState {
        when (it) {
            HeadbandSession.SessionState.Started -> {
                timer.resumeTimer()
            }
            HeadbandSession.SessionState.Paused -> {
                timer.pauseTimer()
            }
            HeadbandSession.SessionState.Done, HeadbandSession.SessionState.Released -> {
                timer.stopTimer()
            }
            else -> {}
        }
    }
}
