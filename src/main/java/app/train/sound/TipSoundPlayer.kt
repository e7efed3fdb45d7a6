/*
 * Plays a randomly chosen low or high tip sound. The previous tip is stopped first, so only one
 * tip is heard at a time.
 */
package app.train.sound

import android.media.SoundPool
import app.game.audio.AbstractSoundPlayer
import tech.velvivan.focusnow.R

internal class TipSoundPlayer: AbstractSoundPlayer() {
    /**
     * Placeholders, replaced with loaded ids when soundPool is built.
     */
    var lowTip1 = 1
    var lowTip2 = 2
    var highTip1 = 3
    var highTip2 = 4
    var highTip3 = 5

    override val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(6)
        .build().apply {
            lowTip1 = loadSound(R.raw.low_tip1)
            lowTip2 = loadSound(R.raw.low_tip2)
            highTip1 = loadSound(R.raw.high_tip1)
            highTip2 = loadSound(R.raw.high_tip2)
            highTip3 = loadSound(R.raw.high_tip3)
        }

    /**
     * -1 means no tip has played yet.
     */
    var currentStreamId = -1

    fun playLowTip() {
        val id = lowTipIds.random()
        playTip(id)
    }

    fun playHighTip() {
        val id = highTipIds.random()
        playTip(id)
    }

    private fun playTip(id: Int) {
        if (currentStreamId != -1) {
            soundPool.stop(currentStreamId)
        }
        currentStreamId = play(id)
    }

    /**
     * Built on first play, after construction has replaced the placeholders, so it holds the
     * loaded ids. random() picks each entry with equal chance.
     */
    private val lowTipIds by lazy {
        arrayOf(
            lowTip1,
            lowTip2
        )
    }

    private val highTipIds by lazy {
        arrayOf(
            highTip1,
            highTip2,
            highTip3
        )
    }
}
