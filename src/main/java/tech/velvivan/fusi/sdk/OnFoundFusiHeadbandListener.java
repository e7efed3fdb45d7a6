package tech.velvivan.fusi.sdk;

import java.util.List;

/**
 * Receives the headbands found by a search (empty when none or on failure), on the main thread.
 */
public interface OnFoundFusiHeadbandListener {
    void onFoundFusiHeadband(List<FusiHeadband> headbands);
}
