package tech.velvivan.fusi.sdk;

/**
 * Receives each block of raw EEG samples of a headband, on the main thread.
 */
public interface OnEEGListener {
    void onEEG(EEG eeg);
}
