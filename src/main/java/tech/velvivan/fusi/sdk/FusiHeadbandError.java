package tech.velvivan.fusi.sdk;

/**
 * An error of a headband, a search or a firmware update, with the native library's code.
 */
public class FusiHeadbandError extends Exception {
    public final int code;

    public FusiHeadbandError(int code, String message) {
        super(message);
        this.code = code;
    }
}
