/*
 * Immutable holder for six double values, one per named band, set once in the constructor and
 * readable either through the public final fields or through the matching getters.
 */
package tech.velvivan.fusi.sdk;

public class BrainWave {
    public final double delta;
    public final double theta;
    public final double alpha;
    public final double lowBeta;
    public final double highBeta;
    public final double gamma;

    /**
     * Arguments are positional and all doubles, so swapping two of them still compiles; no range
     * check is made, so negative or NaN values pass through unchanged.
     */
    public BrainWave(double delta,
              double theta,
              double alpha,
              double lowBeta,
              double highBeta,
              double gamma) {
        this.delta = delta;
        this.theta = theta;
        this.alpha = alpha;
        this.lowBeta = lowBeta;
        this.highBeta = highBeta;
        this.gamma = gamma;
    }

    public double getAlpha() {
        return alpha;
    }

    public double getDelta() {
        return delta;
    }

    public double getGamma() {
        return gamma;
    }

    public double getHighBeta() {
        return highBeta;
    }

    public double getLowBeta() {
        return lowBeta;
    }

    public double getTheta() {
        return theta;
    }
}
