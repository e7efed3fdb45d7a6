package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback with each log line of the native library.
 */
public interface OnLogCallback extends Callback {
    void invoke(String message);
}
