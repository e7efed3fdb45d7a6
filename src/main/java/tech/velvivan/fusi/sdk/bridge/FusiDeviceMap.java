/*
 * Process-wide static map from a mac string to its FusiHeadband, with get, has, remove and set
 * wrappers over one HashMap.
 */
package tech.velvivan.fusi.sdk.bridge;

import java.util.HashMap;
import java.util.Map;

import tech.velvivan.fusi.sdk.FusiHeadband;

public class FusiDeviceMap {

    /**
     * Plain HashMap with no locking; set replaces any headband already stored under the same mac.
     */
    public static Map<String, FusiHeadband> headbandMap = new HashMap<>();

    public static FusiHeadband get(String mac) {
        return headbandMap.get(mac);
    }

    public static boolean has(String mac) {
        return headbandMap.containsKey(mac);
    }

    public static void remove(String mac) {
        headbandMap.remove(mac);
    }

    public static void set(String mac, FusiHeadband fusiHeadband) {
        headbandMap.put(mac, fusiHeadband);
    }
}
