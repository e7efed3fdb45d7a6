package tech.velvivan.fusi.sdk;

/**
 * Receives a headband's new skin contact state (1 no contact, 2 contacting, else contacted), on the main thread.
 */
public interface OnContactStateChangeListener {
    void onContactStateChange(int contactState);
}
