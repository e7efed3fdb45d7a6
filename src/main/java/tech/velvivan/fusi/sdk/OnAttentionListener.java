package tech.velvivan.fusi.sdk;

/**
 * Receives each attention value (0 to 100) of a headband, on the main thread.
 */
public interface OnAttentionListener {
    void onAttention(double attention);
}
