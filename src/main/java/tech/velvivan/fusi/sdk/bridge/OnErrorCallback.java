package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback for an error of the headband with the given mac.
 */
public interface OnErrorCallback extends Callback {
    void invoke(String mac, FusiError.ByValue error);
}
