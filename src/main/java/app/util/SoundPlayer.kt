/*
 * Plays short sounds through one SoundPool of up to five streams, loading the subclass's sounds
 * during construction and remembering only the latest stream, which stop and volume calls target.
 */
package app.util

import android.media.SoundPool
import app.log.LogUtil
import tech.velvivan.focusnow.FocusApp

abstract class SoundPlayer {

    private val soundPool: SoundPool by lazy { SoundPool.Builder().setMaxStreams(5).build() }
    var streamId: Int = 0

    init {
        // Runs during construction, calling the subclass's getSounds before that subclass is
        // initialized.
        loadSounds()
    }

    private fun loadSounds() {
        getSounds().forEach { (_, sound) ->
            sound.soundId = soundPool.load(FocusApp.getAppContext(), sound.resId, 1)
        }
    }

    abstract fun getSounds(): Map<Int, SoundResource>

    open fun play(resId: Int, loop: Boolean = false) {
        // A streamId of 0 means there is no earlier stream to stop.
        if (streamId > 0) {
            stopSound()
        }
        this.streamId = soundPool.play(resId, 1f, 1f, 0, if (loop) LOOP_INFINITE else LOOP_OFF, 1f)
        // The new stream then plays at half volume, overriding the full volume passed to play.
        soundPool.setVolume(streamId, .5f, .5f)
    }

    fun release() {
        soundPool.release()
    }

    fun autoResume() {
        soundPool.autoResume()
    }

    fun setVolume(volume: Float) {
        soundPool.setVolume(streamId, volume, volume)
    }

    fun stopSound() {
        try {
            soundPool.stop(streamId)
            LogUtil.log("stop  id is $streamId")
        } catch (e: Exception) {
            LogUtil.log("stop sound pool exception$e")
            e.printStackTrace()
        }
    }

    companion object {
        const val LOOP_OFF = 0
        const val LOOP_INFINITE = -1
    }

    class SoundResource(val resId: Int, var soundId: Int)
}
