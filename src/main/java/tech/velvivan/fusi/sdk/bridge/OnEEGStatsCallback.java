package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback with the band powers of the latest EEG.
 */
public interface OnEEGStatsCallback extends Callback {
    void invoke(String mac, EEGStats.ByReference eegStats);
}
