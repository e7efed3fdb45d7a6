package tech.velvivan.fusi.sdk;

/**
 * Receives the errors of a headband or of a search, on the main thread.
 */
public interface OnErrorListener {
    void onError(FusiHeadbandError error);
}
