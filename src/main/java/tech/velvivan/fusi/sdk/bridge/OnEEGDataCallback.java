package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback with each block of raw EEG samples.
 */
public interface OnEEGDataCallback extends Callback {
    void invoke(String mac, EEGData.ByReference eegData);
}
