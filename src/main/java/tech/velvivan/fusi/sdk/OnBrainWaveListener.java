package tech.velvivan.fusi.sdk;

/**
 * Receives the band powers of a headband's EEG, on the main thread.
 */
public interface OnBrainWaveListener {
    void onBrainWave(BrainWave brainWave);
}
