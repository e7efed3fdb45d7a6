// Stand-in for OkGo 3 (com.lzy.okgo.model.Progress) because it is not served here.
package com.lzy.okgo.model;

public class Progress {

    /** Downloaded share, 0..1. */
    public float fraction;
    /** Bytes in the whole body, -1 when the server does not say. */
    public long totalSize;
    public long currentSize;
    public String filePath;
}
