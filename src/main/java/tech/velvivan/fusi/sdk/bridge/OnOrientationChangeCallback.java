package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback with the new orientation of the headband with the given mac.
 */
public interface OnOrientationChangeCallback extends Callback {
    void invoke(String mac, int orientation);
}
