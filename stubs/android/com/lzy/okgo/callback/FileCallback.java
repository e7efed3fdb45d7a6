// Stand-in for OkGo 3 (com.lzy.okgo.callback.FileCallback) because it is not served here.
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.FileConvert;

import java.io.File;

/** Writes the body to destFileDir/destFileName, reporting downloadProgress on the way. */
public abstract class FileCallback extends AbsCallback<File> {

    private final FileConvert convert;

    public FileCallback(String destFileDir, String destFileName) {
        convert = new FileConvert(destFileDir, destFileName);
        convert.setCallback(this);
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        return convert.convertResponse(response);
    }
}
