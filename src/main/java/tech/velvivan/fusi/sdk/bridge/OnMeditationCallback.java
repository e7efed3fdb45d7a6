package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback with each meditation value (0 to 100) of the headband with the given mac.
 */
public interface OnMeditationCallback extends Callback {
    void invoke(String mac, double meditation);
}
