package tech.velvivan.fusi.sdk;

/**
 * Hears whether a headband joined the Wi-Fi network it was asked to, on the main thread.
 */
public interface OnWifiSwitchListener {
    void onWifiSwitch(boolean success);
}
