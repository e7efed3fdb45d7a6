package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * Band powers of the latest EEG, from delta to gamma.
 */
@FieldOrder({"delta", "theta", "alpha", "lowBeta", "highBeta", "gamma"})
public class EEGStats extends Structure {
    public double delta;
    public double theta;
    public double alpha;
    public double lowBeta;
    public double highBeta;
    public double gamma;

    public static class ByReference extends EEGStats implements Structure.ByReference {
    }
}
