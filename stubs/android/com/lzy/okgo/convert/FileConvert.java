// Stand-in for OkGo 3 (com.lzy.okgo.convert.FileConvert) because it is not served here.
package com.lzy.okgo.convert;

import android.os.Environment;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public class FileConvert implements Converter<File> {

    private static final long PROGRESS_INTERVAL_MS = 300;

    private final String folder;
    private final String fileName;
    private Callback<File> callback;

    /** An empty folder means the external storage's download folder; an empty name, the url's last segment. */
    public FileConvert(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    public void setCallback(Callback<File> callback) {
        this.callback = callback;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        String dir = TextUtils.isEmpty(folder)
                ? new File(Environment.getExternalStorageDirectory(), "download").getPath() : folder;
        // Here only the url's last path segment names the file. OkGo first takes the name from a
        // Content-Disposition header and falls back to a generated name.
        String name = TextUtils.isEmpty(fileName) ? response.request().url().pathSegments()
                .get(response.request().url().pathSize() - 1) : fileName;
        File parent = new File(dir);
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File file = new File(parent, name);
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("empty body");
        }
        Progress progress = new Progress();
        progress.totalSize = body.contentLength();
        progress.filePath = file.getPath();
        long lastReport = Long.MIN_VALUE / 2;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                progress.currentSize += read;
                long now = System.nanoTime() / 1_000_000;
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    report(progress);
                }
            }
        }
        report(progress);
        return file;
    }

    /** Hands a copy to the callback on the main thread. */
    private void report(Progress progress) {
        if (callback == null) {
            return;
        }
        final Progress copy = new Progress();
        copy.totalSize = progress.totalSize;
        copy.currentSize = progress.currentSize;
        copy.filePath = progress.filePath;
        copy.fraction = progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0f;
        final Callback<File> target = callback;
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                target.downloadProgress(copy);
            }
        });
    }
}
