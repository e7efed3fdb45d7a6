package app.focus.attention

import tech.velvivan.fusi.sdk.BrainWave

object BrainWaveFactory {
    /**
     * All six bands are 0.0, so alpha and beta read from this wave are zero.
     */
    fun createEmptyWave(): BrainWave {
        // delta, theta, alpha, lowBeta, highBeta, gamma
        return BrainWave(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    }
}
