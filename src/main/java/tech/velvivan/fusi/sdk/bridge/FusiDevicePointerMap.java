/*
 * Process-wide static map from a mac string to a native device Pointer, with get, has, remove and
 * set wrappers.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;

public class FusiDevicePointerMap {

    public static Map<String, Pointer> devicePointerMap = new HashMap<>();

    public static Pointer get(String mac) {
        return devicePointerMap.get(mac);
    }

    public static boolean has(String mac) {
        return devicePointerMap.containsKey(mac);
    }

    /**
     * Only drops the map entry; nothing here releases the native device the pointer refers to.
     */
    public static void remove(String mac) {
        devicePointerMap.remove(mac);
    }

    public static void set(String mac, Pointer devicePointer) {
        devicePointerMap.put(mac, devicePointer);
    }
}
