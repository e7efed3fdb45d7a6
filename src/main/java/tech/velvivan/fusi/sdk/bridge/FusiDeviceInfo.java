package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * A headband as the native library knows it: its MAC, name and IP address.
 */
@FieldOrder({"mac", "name", "ip"})
public class FusiDeviceInfo extends Structure {
    public String mac;
    public String name;
    public String ip;

    public static class ByValue extends FusiDeviceInfo implements Structure.ByValue {
    }

    public static class ByReference extends FusiDeviceInfo implements Structure.ByReference {
    }
}
