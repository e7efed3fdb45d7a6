package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * A block of raw EEG samples with their sample rate (Hz) and amplifier gain.
 */
@FieldOrder({"data", "size", "sample_rate", "pga"})
public class EEGData extends Structure {
    /** size doubles in native memory. */
    public Pointer data;
    public int size;
    public double sample_rate;
    public double pga;

    public static class ByReference extends EEGData implements Structure.ByReference {
    }
}
