package tech.velvivan.fusi.sdk;

/**
 * Receives a headband's new orientation, on the main thread.
 */
public interface OnOrientationChangeListener {
    void onOrientationChange(int orientation);
}
