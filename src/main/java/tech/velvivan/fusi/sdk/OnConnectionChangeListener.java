package tech.velvivan.fusi.sdk;

/**
 * Receives a headband's new connection state (0 connecting, 1 connected, 2 and 3 disconnected), on the main thread.
 */
public interface OnConnectionChangeListener {
    void onConnectionChange(int connectionState);
}
