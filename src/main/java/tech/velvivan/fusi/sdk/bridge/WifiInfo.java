package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * A Wi-Fi network seen or joined by the headband.
 */
@FieldOrder({"ssid", "mac", "encryption", "password"})
public class WifiInfo extends Structure {
    public String ssid;
    public String mac;
    public String encryption;
    /** Only set when switching to this network. */
    public String password;

    public static class ByValue extends WifiInfo implements Structure.ByValue {
    }

    public static class ByReference extends WifiInfo implements Structure.ByReference {
    }
}
