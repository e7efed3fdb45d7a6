package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback with the stage of a firmware update (negative: an error code) and its progress in percent.
 */
public interface OnFirmwareUpdateStatusCallback extends Callback {
    void invoke(String mac, int otaStatus, int progress);
}
