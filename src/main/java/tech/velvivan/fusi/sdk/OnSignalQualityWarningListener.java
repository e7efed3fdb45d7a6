package tech.velvivan.fusi.sdk;

/**
 * Hears each power line noise warning of a headband, on the main thread.
 */
public interface OnSignalQualityWarningListener {
    void onWarning();
}
