package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback with the new connection state: 0 connecting, 1 connected, 2 and 3 disconnected.
 */
public interface OnConnectionChangeCallback extends Callback {
    void invoke(String mac, int connectionState);
}
