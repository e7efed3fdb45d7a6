package app.util

import timber.log.Timber

/**
 * Sound-effect events of taps, dialogs, answers and rewards, by number. The app ships no sound
 * files for these numbers, so each event is logged with the volume it would play at; setVolume
 * applies to the events that follow, and at volume 0 nothing is logged.
 */
object EventTracker {

    val instance: EventTracker get() = this

    var volume = 1f
        private set

    fun track(sound: Int) {
        if (volume > 0f) {
            Timber.d("sound effect $sound volume $volume")
        }
    }

    fun trigger(sound: Int) = track(sound)

    fun playSound(sound: Int) = track(sound)

    fun playEffect(sound: Int) = track(sound)

    fun bgTap(sound: Int) = track(sound)

    fun setVolume(volume: Float) {
        this.volume = volume.coerceIn(0f, 1f)
    }
}
