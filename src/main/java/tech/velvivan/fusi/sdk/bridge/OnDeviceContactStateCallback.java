package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Native callback with the new skin contact state: 1 no contact, 2 contacting, any other value contacted.
 */
public interface OnDeviceContactStateCallback extends Callback {
    void invoke(String mac, int contactState);
}
