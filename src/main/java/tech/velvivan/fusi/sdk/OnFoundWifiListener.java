package tech.velvivan.fusi.sdk;

import java.util.List;

/**
 * Receives the Wi-Fi networks a headband found (empty when none or on failure), on the main thread.
 */
public interface OnFoundWifiListener {
    void onFoundWifi(List<Wifi> wifiList);
}
