/*
 * Plays sound effects through two SoundPools: one with up to four streams for one-shot effects,
 * and a single-stream pool for the looping watering sound. create makes one shared instance,
 * getInstance fetches it and destroy releases it. getInstance throws before create or after
 * destroy. Entering watering plays a one-shot sound, then starts the loop. Exiting pauses the loop
 * and plays a closing sound.
 */
package app.train.tree

import android.media.SoundPool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.R

class TreeSound {

    companion object {

        private var i: TreeSound? = null

        fun getInstance() = i!!

        fun create() {
            i = TreeSound()
        }

        fun destroy() {
            i?.release()
            i = null
        }

    }

    private val soundPool: SoundPool = SoundPool.Builder().setMaxStreams(4).build()
    private val wateringLoopSound: SoundPool = SoundPool.Builder().setMaxStreams(1).build()

    /**
     * SoundPool loads asynchronously, so a sound played before loading finishes gets stream ID 0
     * and stays silent.
     */
    private val bubbleBurstId = SoundLoader.loadSoundRes(soundPool, R.raw.bubble_burst)
    private val sunRiseId = SoundLoader.loadSoundRes(soundPool, R.raw.sun_rise)
    private val wateringEnterId = SoundLoader.loadSoundRes(soundPool, R.raw.watering_enter)
    private val wateringExitId = SoundLoader.loadSoundRes(soundPool, R.raw.watering_exit)

    private val wateringLoopId = SoundLoader.loadSoundRes(wateringLoopSound, R.raw.watering_loop)

    // job for watering loop
    private var jobPlaying: Job? = null

    private fun autoPauseLoop() {
        wateringLoopSound.autoPause()
    }

    /**
     * A loop value of -1 repeats until paused or stopped, while 0 plays once. Both channels are at
     * full volume, with priority 0 and normal rate.
     */
    private fun playSound(source: SoundPool, soundId: Int, looping: Boolean = false): Int {
        return if (!looping) {
            val streamId = source.play(soundId, 1f, 1f, 0, 0, 1f)
            streamId
        } else {
            val streamId = source.play(soundId, 1f, 1f, 0, -1, 1f)
            streamId
        }
    }

    private fun playWateringLoop() {
        playSound(wateringLoopSound, wateringLoopId, true)
    }

    fun playBubbleBurst() {
        playSound(soundPool, bubbleBurstId)
    }

    fun playSunRise() {
        playSound(soundPool, sunRiseId)
    }

    fun playWateringEnter() {
        // Cancelling stops only a loop start that has not run yet. It does not stop a loop that is
        // already playing.
        jobPlaying?.cancel()

        playSound(soundPool, wateringEnterId)
        jobPlaying = GlobalScope.launch(Dispatchers.Main) {
            playWateringLoop()
        }
    }

    fun playWateringExit() {
        jobPlaying?.cancel()

        // autoPause pauses every active stream in the loop pool, which holds only the watering
        // loop, so the one-shot sounds keep playing.
        autoPauseLoop()
        playSound(soundPool, wateringExitId)
    }

    fun release() {
        soundPool.release()
        wateringLoopSound.release()
    }

}
