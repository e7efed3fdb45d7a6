// Stand-in for OkGo 3 (com.lzy.okgo.adapter.Call) because it is not served here.
package com.lzy.okgo.adapter;

import com.lzy.okgo.model.Response;

public interface Call<T> {

    /** Runs the request on the calling thread; failures come back as an error Response. */
    Response<T> execute();

    void cancel();
}
