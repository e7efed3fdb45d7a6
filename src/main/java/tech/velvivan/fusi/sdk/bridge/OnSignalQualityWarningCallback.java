package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback when the headband with the given mac picks up power line noise.
 */
public interface OnSignalQualityWarningCallback extends Callback {
    void invoke(String mac);
}
