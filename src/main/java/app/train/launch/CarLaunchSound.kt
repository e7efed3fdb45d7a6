/*
 * Loads one launch clip into a four-stream SoundPool owned by this player and plays it through the
 * inherited play call.
 */
package app.train.launch

import android.media.SoundPool

import app.game.audio.AbstractSoundPlayer

import tech.velvivan.focusnow.R

class CarLaunchSound : AbstractSoundPlayer() {
    override val soundPool: SoundPool = SoundPool.Builder().setMaxStreams(4).build()

    var launchId: Int =  soundPool.loadSound(R.raw.car_launch)

    fun playLaunch() {
        play(launchId)
    }

    override fun currentPosition(): Int {
        return R.raw.car_bg_music
    }
}
