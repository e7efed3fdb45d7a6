package game.rocket

import android.media.SoundPool
import tech.velvivan.focusnow.R
import app.game.audio.AbstractSoundPlayer

class RocketSoundPlayer(private val rocketType: Int) : AbstractSoundPlayer() {

    override fun currentPosition(): Int {
        return rocketType
    }

    /**
     * These are overwritten in init with the ids that load returns.
     */
    private var rocketLaunchId = 1
    private var smallRocketId = 2
    private var rocketSpeedId = 3
    private var rocketWingExpandId = 4

    /**
     * Allows four concurrent streams, one for each loaded sound.
     */
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .build()

    init {
        smallRocketId = soundPool.load(R.raw.small_rocket)
        rocketLaunchId = soundPool.load(R.raw.rocket_launch)
        rocketSpeedId = soundPool.load(R.raw.rocket_speed)
        rocketWingExpandId = soundPool.load(R.raw.rocket_wing_expand)
    }

    override fun getSoundPool() = soundPool

    fun playRocketLaunch() {
        play(rocketLaunchId)
    }

    fun playRocketSpeed() {
        play(rocketSpeedId)
    }

    fun playRocketWingExpand() {
        play(rocketWingExpandId)
    }


    fun playSmallRocket() {
        play(smallRocketId)
    }
}
