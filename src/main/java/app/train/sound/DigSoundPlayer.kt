/*
 * Plays the dig-gold sounds through one SoundPool. The shovel, suction, excavator and switch
 * sounds each stop the tracked stream before starting. streamId holds the last stream that can be
 * stopped, and playState records which sound was requested last, using the numbering in its doc
 * comment.
 */
package app.train.sound

import android.media.SoundPool
import app.game.audio.AbstractSoundPlayer
import tech.velvivan.focusnow.R

internal class DigSoundPlayer: AbstractSoundPlayer() {
    /**
     * These placeholders are overwritten with loaded ids when soundPool is built. They must stay
     * declared above soundPool; otherwise their initializers would run afterwards and replace the
     * loaded ids.
     */
    var shovel = 1
    var suctionGold = 2
    var excavato = 3
    var switchMask = 4
    var bigExcavatoIn = 5
    var bigExcavatoDigGold = 6

    /**
     * Stays -1 until a tracked sound plays. Only positive ids are stopped.
     */
    var streamId = -1

    /**
     * 1-shovel 2-suction_gold 3-excavato 4-swtich_sound_mask 5-bigExcavatoIn 6-bigExcavatoDigGold
     */
    var playState = -1

    override val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(6)
        .build().apply {
            shovel = loadSound(R.raw.shovel)
            suctionGold = loadSound(R.raw.suction_gold)
            excavato = loadSound(R.raw.excavato)
            switchMask = loadSound(R.raw.switch_mask_sound)
            bigExcavatoIn = loadSound(R.raw.big_excavato_in)
            bigExcavatoDigGold = loadSound(R.raw.big_excavato_dig_gold)
        }

    /**
     * No playback position is tracked, so -1 is reported.
     */
    override fun currentPosition(): Int = -1

    fun playShovel() {
        // The stored stream is stopped before the next sound starts, whatever the state.
        if (streamId > 0) {
            soundPool.stop(streamId)
        }
        streamId = play(shovel)
        playState = 1
    }

    fun playSuctionGold() {
        if (streamId > 0) {
            soundPool.stop(streamId)
        }
        streamId = play(suctionGold, isLoop = true)
        playState = 2
    }

    fun playExcavato() {
        if (streamId > 0) {
            soundPool.stop(streamId)
        }
        playState = 3
        streamId = play(excavato, isLoop = true)
    }

    /**
     * The switch sound's stream id is not stored, so streamId still holds the stopped stream.
     */
    fun playSwitchMask() {
        if (streamId > 0) {
            soundPool.stop(streamId)
        }
        playState = 4
        play(switchMask)
    }

    /**
     * Plays over whatever is running: nothing is stopped, and streamId is not changed.
     */
    fun playBigExcavatoIn() {
        playState = 5
        play(bigExcavatoIn)
    }

    fun playBigDigGold() {
        playState = 6
        play(bigExcavatoDigGold, isLoop = true)
    }

}
