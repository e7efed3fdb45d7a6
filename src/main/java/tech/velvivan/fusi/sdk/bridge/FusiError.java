/*
 * JNA mapping of a native error, with fields in the declared order. ByValue comes with error
 * callbacks; ByReference comes with search and scan results.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * An error reported by the native library.
 */
@FieldOrder({"code", "message"})
public class FusiError extends Structure {
    public int code;
    public String message;

    public static class ByValue extends FusiError implements Structure.ByValue {
    }

    public static class ByReference extends FusiError implements Structure.ByReference {
    }
}
