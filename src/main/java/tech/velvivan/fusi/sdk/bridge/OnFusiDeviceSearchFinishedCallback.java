package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback at the end of a headband search: deviceCount contiguous structs at devices, or a negative count and the error.
 */
public interface OnFusiDeviceSearchFinishedCallback extends Callback {
    void invoke(FusiDeviceInfo.ByReference devices, int deviceCount, FusiError.ByReference error);
}
