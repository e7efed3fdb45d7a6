// Stand-in for OkGo 3 (com.lzy.okgo.adapter.CallAdapter) because it is not served here.
package com.lzy.okgo.adapter;

public interface CallAdapter<T, R> {

    R adapt(Call<T> call);
}
