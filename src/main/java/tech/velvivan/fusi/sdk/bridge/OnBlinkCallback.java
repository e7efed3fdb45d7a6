package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback for each blink the headband with the given mac detects.
 */
public interface OnBlinkCallback extends Callback {
    void invoke(String mac);
}
