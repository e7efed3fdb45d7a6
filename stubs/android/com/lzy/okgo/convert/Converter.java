// Stand-in for OkGo 3 (com.lzy.okgo.convert.Converter) because it is not served here.
package com.lzy.okgo.convert;

public interface Converter<T> {

    /** Runs on the request's background thread. */
    T convertResponse(okhttp3.Response response) throws Throwable;
}
