/*
 * Bundles a sample array with its sample rate and pga value; the array reference is stored as
 * passed, so caller and object share its contents.
 */
package tech.velvivan.fusi.sdk;

public class EEG {
    public final double sampleRate;
    public final double[] data;
    public final double pga;

    public EEG(double sampleRate, double[] data, double pga) {
        this.sampleRate = sampleRate;
        this.data = data;
        this.pga = pga;
    }
    
    public double[] getData() {
        return data;
    }

    public double getPga() {
        return pga;
    }

    public double getSampleRate() {
        return sampleRate;
    }
}
