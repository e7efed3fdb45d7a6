package app.focus.attention

import tech.velvivan.fusi.sdk.BrainWave

object BrainWaveFactory {
    /**
     * All six bands are 0.0, so alpha and beta read from this wave are zero.
     */
    fun createEmptyWave(): BrainWave {
        return BrainWave(alpha = 0.0,
            delta = 0.0,
            theta = 0.0,
            lowBeta = 0.0,
            highBeta = 0.0,
            gamma = 0.0
        )
    }
}
