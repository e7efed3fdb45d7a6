/*
 * Wraps a SoundPool supplied by subclasses, plays raw sounds only while enabled and follows a
 * HeadbandSession's state. A Started state resumes paused sounds, and every other state pauses
 * them. Released pauses first, then releases both the subscriptions and the pool. Subclasses
 * provide soundPool and may override currentPosition and release.
 */
package app.game.audio

import android.media.SoundPool
import androidx.annotation.RawRes
import app.focus.attention.HeadbandSession as ITask
import app.android.ui.addTo
import app.context.AppUtils2
import io.reactivex.disposables.CompositeDisposable

abstract class AbstractSoundPlayer {
    abstract val soundPool: SoundPool
    var enabled = true
        set(value) {
            if (field != value) {
                field = value
            }
        }
    val disposables = CompositeDisposable()

    open fun currentPosition() = -1

    fun bindTask(task: ITask) {
        if (task.state == ITask.SessionState.Started) {
            currentPosition()
        }
        // The state subscription goes into disposables, so release() ends it along with the pool.
        task.onStateChange()
            .subscribe {
                if (it == ITask.SessionState.Started) {
                    this.resume()
                } else {
                    this.pause()
                }
                if (it == ITask.SessionState.Released) {
                    release()
                }
            }
            .addTo(disposables)
    }

    /**
     * A loop value of -1 makes SoundPool loop until stopped, and 0 plays once. The method returns
     * SoundPool's stream id, or -1 when disabled.
     */
    fun play(@RawRes sound: Int, isLoop: Boolean = false): Int {
        return when (enabled) {
            true -> if (isLoop) {
                soundPool.play(sound, 1f, 1f, 0, -1, 1.0f)
            } else {
                soundPool.play(sound, 1f, 1f, 0, 0, 1.0f)
            }
            else -> -1
        }
    }

    fun pause() {
        currentPosition()
        soundPool.autoPause()
    }

    fun resume() {
        if (enabled) {
            currentPosition()
        }
        // autoResume runs whether or not enabled is set, so paused streams restart either way.
        soundPool.autoResume()
    }

    open fun release() {
        // Subscriptions are cleared before the pool is released, so no later state change reaches
        // the released pool.
        disposables.clear()
        soundPool.release()
    }

    fun SoundPool.loadSound(@RawRes sound: Int): Int {
        // Loads the raw resource with priority 1 through the application context and returns
        // SoundPool's sound id.
        return this.load(AppUtils2.application, sound, 1)
    }
}
