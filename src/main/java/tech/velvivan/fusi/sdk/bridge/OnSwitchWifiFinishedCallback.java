package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback at the end of a Wi-Fi switch: 0 on success, else an error code.
 */
public interface OnSwitchWifiFinishedCallback extends Callback {
    void invoke(int result);
}
