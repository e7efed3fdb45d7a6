package tech.velvivan.fusi.sdk;

/**
 * Hears each blink a headband detects, on the main thread.
 */
public interface OnBlinkListener {
    void onBlink();
}
