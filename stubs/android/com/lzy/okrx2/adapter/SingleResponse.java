// Stand-in for OkRx2 (com.lzy.okrx2.adapter.SingleResponse) because it is not served here.
package com.lzy.okrx2.adapter;

import com.lzy.okgo.adapter.Call;
import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.model.Response;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Cancellable;

/** Runs the call when subscribed, on the subscribing thread; a failed request ends in onError. */
public class SingleResponse<T> implements CallAdapter<T, Single<Response<T>>> {

    @Override
    public Single<Response<T>> adapt(final Call<T> call) {
        return Single.create(new SingleOnSubscribe<Response<T>>() {
            @Override
            public void subscribe(SingleEmitter<Response<T>> emitter) {
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        call.cancel();
                    }
                });
                Response<T> response = call.execute();
                if (response.isSuccessful()) {
                    emitter.onSuccess(response);
                } else {
                    emitter.tryOnError(response.getException());
                }
            }
        });
    }
}
