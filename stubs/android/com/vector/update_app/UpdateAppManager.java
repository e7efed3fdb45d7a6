// Stand-in for update_app (com.vector.update_app.UpdateAppManager) because it is not served here.
// checkNewApp asks the update URL through the app's HttpManager and hands the answer to the
// UpdateCallback; download fetches the APK through the same HttpManager and starts the installer.
package com.vector.update_app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.vector.update_app.service.DownloadService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class shows no update dialog and no download notification: hasNewApp gets the manager, and
 * download reports only through the callback. The update_app library can show its own update
 * dialog and, by default, puts download progress in a notification.
 */
public class UpdateAppManager {

    private final Activity activity;
    private final HttpManager httpManager;
    private final String updateUrl;
    private final boolean isPost;
    private final String targetPath;
    private UpdateAppBean updateApp;

    private UpdateAppManager(Builder builder) {
        activity = builder.activity;
        httpManager = builder.httpManager;
        updateUrl = builder.updateUrl;
        isPost = builder.isPost;
        targetPath = TextUtils.isEmpty(builder.targetPath)
                ? activity.getCacheDir().getAbsolutePath() : builder.targetPath;
    }

    public void checkNewApp(final UpdateCallback callback) {
        callback.onBefore();
        HttpManager.Callback answer = new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                callback.onAfter();
                try {
                    updateApp = callback.parseJson(result);
                } catch (Exception e) {
                    callback.noNewApp(String.valueOf(e.getMessage()));
                    return;
                }
                if (updateApp != null && updateApp.isUpdate()) {
                    callback.hasNewApp(updateApp, UpdateAppManager.this);
                } else {
                    callback.noNewApp("no new version");
                }
            }

            @Override
            public void onError(String error) {
                callback.onAfter();
                callback.noNewApp(error);
            }
        };
        if (isPost) {
            httpManager.asyncPost(updateUrl, defaultParams(), answer);
        } else {
            httpManager.asyncGet(updateUrl, defaultParams(), answer);
        }
    }

    /** Downloads the APK of the last bean that reported an update into the target path. */
    public void download(final DownloadService.DownloadCallback callback) {
        if (updateApp == null || TextUtils.isEmpty(updateApp.getApkFileUrl())) {
            callback.onError("no apk url");
            return;
        }
        String url = updateApp.getApkFileUrl();
        String fileName = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            fileName = updateApp.getNewVersion() + ".apk";
        }
        httpManager.download(url, targetPath, fileName, new HttpManager.FileCallback() {
            private long max = -1;

            @Override
            public void onBefore() {
                callback.onStart();
            }

            @Override
            public void onProgress(float progress, long total) {
                if (total != max) {
                    max = total;
                    callback.setMax(total);
                }
                callback.onProgress(progress, total);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onResponse(File file) {
                if (!callback.onFinish(file)) {
                    return;
                }
                boolean foreground = !activity.isFinishing();
                if (foreground && callback.onInstallAppAndAppOnForeground(file)) {
                    return;
                }
                install(file, callback);
            }
        });
    }

    private void install(File apk, DownloadService.DownloadCallback callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            callback.onError(String.valueOf(e.getMessage()));
        }
    }

    /** The version name and, when the manifest declares one, the UPDATE_APP_KEY meta-data. */
    private Map<String, String> defaultParams() {
        Map<String, String> params = new HashMap<>();
        PackageManager pm = activity.getPackageManager();
        try {
            params.put("version", pm.getPackageInfo(activity.getPackageName(), 0).versionName);
            ApplicationInfo info = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UPDATE_APP_KEY") != null) {
                params.put("appKey", String.valueOf(info.metaData.get("UPDATE_APP_KEY")));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // an installed package always finds itself
        }
        return params;
    }

    public static class Builder {
        private Activity activity;
        private HttpManager httpManager;
        private String updateUrl;
        private boolean isPost;
        private String targetPath;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder setPost(boolean isPost) {
            this.isPost = isPost;
            return this;
        }

        public Builder setTargetPath(String targetPath) {
            this.targetPath = targetPath;
            return this;
        }

        public UpdateAppManager build() {
            if (activity == null || httpManager == null || TextUtils.isEmpty(updateUrl)) {
                throw new NullPointerException("activity, httpManager and updateUrl must be set");
            }
            return new UpdateAppManager(this);
        }
    }
}
