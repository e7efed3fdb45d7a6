// Stand-in for OkGo 3 (com.lzy.okgo.request.base.Request) because it is not served here.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.adapter.Call;
import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public abstract class Request<T, R extends Request> {

    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    private Converter<T> converter;

    protected Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @SuppressWarnings("unchecked")
    public R params(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R converter(Converter<T> converter) {
        this.converter = converter;
        return (R) this;
    }

    /** The OkHttp request for this url and these params. */
    protected abstract okhttp3.Request generateRequest();

    /** A call that converts the body with the converter set by converter(..). */
    public <E> E adapt(CallAdapter<T, E> adapter) {
        return adapter.adapt(new RawCall(converter));
    }

    /** Runs the request in the background; the callback converts the body and hears the outcome on the main thread. */
    public void execute(final Callback<T> callback) {
        callback.onStart(this);
        final OkHttpClient client = OkGo.getInstance().getOkHttpClient();
        final okhttp3.Request request;
        try {
            request = generateRequest();
        } catch (RuntimeException e) {
            deliver(callback, Response.<T>error(e, null));
            return;
        }
        // A timeout goes straight to onError here, while OkGo retries timed-out calls first.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                deliver(callback, Response.<T>error(e, null));
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response raw) {
                deliver(callback, convert(callback, raw));
            }
        });
    }

    private void deliver(final Callback<T> callback, final Response<T> response) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccessful()) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            }
        });
    }

    private Response<T> convert(Converter<T> converter, okhttp3.Response raw) {
        try (okhttp3.Response closing = raw) {
            // Here every non-2xx code is an error. OkGo treats only 404 and codes of 500 or more
            // as network errors and still converts other bodies.
            if (!raw.isSuccessful()) {
                return Response.error(new IOException("HTTP " + raw.code() + " " + raw.message()), raw);
            }
            return Response.success(converter.convertResponse(raw), raw);
        } catch (Throwable e) {
            return Response.error(e, raw);
        }
    }

    private class RawCall implements Call<T> {
        private final Converter<T> converter;
        private volatile okhttp3.Call call;

        RawCall(Converter<T> converter) {
            this.converter = converter;
        }

        @Override
        public Response<T> execute() {
            if (converter == null) {
                return Response.error(new IllegalStateException("no converter set"), null);
            }
            okhttp3.Response raw;
            try {
                call = OkGo.getInstance().getOkHttpClient().newCall(generateRequest());
                raw = call.execute();
            } catch (IOException | RuntimeException e) {
                return Response.error(e, null);
            }
            return convert(converter, raw);
        }

        @Override
        public void cancel() {
            okhttp3.Call running = call;
            if (running != null) {
                running.cancel();
            }
        }
    }
}
