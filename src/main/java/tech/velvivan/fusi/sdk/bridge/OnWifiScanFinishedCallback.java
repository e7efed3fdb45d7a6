package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback at the end of a Wi-Fi scan: count contiguous structs at wifiList, or a negative count and the error.
 */
public interface OnWifiScanFinishedCallback extends Callback {
    void invoke(WifiInfo.ByReference wifiList, int count, FusiError.ByReference error);
}
