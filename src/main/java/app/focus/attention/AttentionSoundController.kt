/*
 * Plays a tip sound when attention enters the low or the high band after being outside it, for as
 * long as the headband session is started, and releases the player when the session is released.
 */
package app.focus.attention

import app.android.ui.addTo
import app.attention.isHigh
import app.attention.isLow
import app.common2.AppConfig
import app.headband.HeadbandManager
import app.train.sound.TipSoundPlayer
import io.reactivex.android.schedulers.AndroidSchedulers

class AttentionSoundController: AttentionSoundTarget {
    private val player: TipSoundPlayer by lazy {
        TipSoundPlayer()
    }

    override fun setSoundEnabled(enabled: Boolean) {
        this.player.enabled = enabled
    }

    /**
     * Overseas configurations return before subscribing or registering the release hook.
     */
    override fun bindHeadband(headband: HeadbandSession) {
        if (AppConfig.isOverseas())
            return

        // Both flags start true, so the first reading never plays a tip. For example, a medium
        // reading then a low one plays the low tip once, and further low readings stay silent.
        var isHigh = true
        var isLow = true
        headband.doWhileStarted {
            HeadbandManager.instance.attentionFlow
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { attention ->
                        if (attention.isLow()) {
                            isHigh = false
                            if (!isLow) {
                                isLow = true
                                player.playLowTip()
                            }
                        } else {
                            isLow = false
                        }
                        if (attention.isHigh()) {
                            isLow = false
                            if (!isHigh) {
                                isHigh = true
                                player.playHighTip()
                            }
                        } else {
                            isHigh = false
                        }
                    }.addTo(it)
        }
        headband.doOnReleased {
            player.release()
        }
    }
}
