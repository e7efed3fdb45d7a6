package tech.velvivan.fusi.sdk;

/**
 * Hears the progress of a firmware update, on the native library's thread.
 */
public interface OnFirmwareUpdateListener {
    void onUpdate(FirmwareUpdateStatus status);

    void onError(FusiHeadbandError error);
}
