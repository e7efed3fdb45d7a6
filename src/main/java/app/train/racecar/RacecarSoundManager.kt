/*
 * Single shared player for racing-car effects that is created, fetched and released explicitly
 * through its companion. Construction loads four clips into a four-stream SoundPool and keeps
 * their ids for the play helpers.
 */
package app.train.racecar

import android.media.SoundPool

import app.game.audio.AbstractSoundPlayer

import tech.velvivan.focusnow.R

class RacecarSoundManager private constructor() : AbstractSoundPlayer() {


    var coinId: Int = 0

    var waterId: Int = 0

    var level4Id: Int = 0

    var level5Id: Int = 0

    override val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .build()

    init {
        coinId = soundPool.loadSound(R.raw.new_car_coin)
        waterId = soundPool.loadSound(R.raw.new_car_water)
        level4Id = soundPool.loadSound(R.raw.new_car_level4)
        level5Id = soundPool.loadSound(R.raw.new_car_level5)
    }

    fun playCoin() {
        play(coinId)
    }

    fun playLevel4() {
        play(level4Id)
    }

    fun playLevel5() {
        play(level5Id)
    }

    fun playWater() {
        play(waterId)
    }


    override fun currentPosition(): Int {
        return -1
    }

    companion object {

        private var instance: RacecarSoundManager? = null

        /**
         * Throws NullPointerException unless createInstance has run and destroyInstance has not
         * run since.
         */
        fun requireInstance(): RacecarSoundManager {
            return instance!!
        }

        fun createInstance() {
            instance = RacecarSoundManager()
        }

        fun destroyInstance() {
            // Releases the pool before dropping the reference, and does nothing when no instance
            // exists.
            instance?.release()
            instance = null
        }
    }

}
