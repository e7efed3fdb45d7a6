// Stand-in for update_app (com.vector.update_app.service.DownloadService) because it is not served here.
// No service runs: UpdateAppManager.download drives the HttpManager download and reports through
// this callback.
package com.vector.update_app.service;

import java.io.File;

public final class DownloadService {

    private DownloadService() {
    }

    public interface DownloadCallback {
        void onStart();

        /** progress is the downloaded fraction, 0..1. */
        void onProgress(float progress, long totalSize);

        void setMax(long totalSize);

        /** Returning true asks for the APK to be installed. */
        boolean onFinish(File file);

        void onError(String msg);

        /** Called before installing while the app is in front; returning true means the caller installs it. */
        boolean onInstallAppAndAppOnForeground(File file);
    }
}
