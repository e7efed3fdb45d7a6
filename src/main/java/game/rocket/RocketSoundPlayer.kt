/*
 * Loads four rocket sound effects into a SoundPool that allows up to four streams, and exposes one
 * play method per effect. The base player plays by stored ID and reports the rocket type given at
 * construction as its position.
 */
package game.rocket

import android.media.SoundPool
import tech.velvivan.focusnow.R
import app.game.audio.AbstractSoundPlayer

class RocketSoundPlayer(private val rocketType: Int) : AbstractSoundPlayer() {

    override fun currentPosition(): Int {
        return rocketType
    }

    /**
     * These initial values are overwritten in init by the IDs that loadSound returns.
     */
    private var rocketLaunchId = 1
    private var smallRocketId = 2
    private var rocketSpeedId = 3
    private var rocketWingExpandId = 4

    override val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .build()

    init {
        smallRocketId = soundPool.loadSound(R.raw.small_rocket)
        rocketLaunchId = soundPool.loadSound(R.raw.rocket_launch)
        rocketSpeedId = soundPool.loadSound(R.raw.rocket_speed)
        rocketWingExpandId = soundPool.loadSound(R.raw.rocket_wing_expand)
    }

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
