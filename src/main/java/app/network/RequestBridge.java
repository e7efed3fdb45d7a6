/*
 * Implements the HttpManager interface on top of OkGo. Each method builds an asynchronous request,
 * runs it with execute, and turns OkGo's callback events into calls on the HttpManager callback
 * passed in. No state is kept between calls: each request gets its own anonymous callback, and
 * error text comes from application string resources through AppUtils2.
 */
package app.network;

import androidx.annotation.NonNull;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.vector.update_app.HttpManager;

import java.io.File;
import java.util.Map;

import app.context.AppUtils2;

import tech.velvivan.focusnow.R;

public class RequestBridge implements HttpManager {

    /**
     * Success hands response.body() to callback.onResponse unchanged. Any failure collapses to the same
     * localized text, so the cause is not passed on.
     */
    @Override
    public void asyncPost(@NonNull String url, @NonNull Map<String, String> param, @NonNull final HttpManager.Callback callback) {
        ((PostRequest) OkGo.post(url).params(param))
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        // super.onError runs first, so OkGo's default error handling still happens
                        // before the caller is notified.
                        super.onError(response);
                        // Failures are reported with a generic localized message
                        callback.onError(AppUtils2.Companion.getApplication().getString(R.string.exception));
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        // The raw response text is passed on without parsing; callers decide how
                        // to read it.
                        callback.onResponse(response.body());
                    }
                });
    }

    /**
     * Same contract as asyncPost, built from OkGo.get instead of OkGo.post.
     */
    @Override
    public void asyncGet(@NonNull String url, @NonNull Map<String, String> param, @NonNull final HttpManager.Callback callback) {
        ((GetRequest) OkGo.get(url).params(param))
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // Same generic message as asyncPost, looked up from the application
                        // context at failure time.
                        callback.onError(AppUtils2.Companion.getApplication().getString(R.string.exception));
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        callback.onResponse(response.body());
                    }
                });
    }

    /**
     * parent and fileName go to the FileCallback constructor. callback.onBefore() fires from onStart,
     * and the progress fields fraction then totalSize are forwarded in that order.
     */
    @Override
    public void download(@NonNull String url, @NonNull String parent, @NonNull String fileName, @NonNull final HttpManager.FileCallback callback) {
        // The explicit type argument makes this a File request that fits FileCallback's
        // Response<File>; unlike asyncGet, no query parameters are added.
        OkGo.<File>get(url).execute(new com.lzy.okgo.callback.FileCallback(parent, fileName) {
            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                callback.onError(AppUtils2.Companion.getApplication().getString(R.string.exception));
            }

            @Override
            public void onSuccess(Response<File> response) {
                // The body is the File the callback wrote under parent with fileName.
                callback.onResponse(response.body());
            }

            @Override
            public void onStart(Request<File, ? extends Request> request) {
                // super runs first to keep the base class's start handling; the caller's onBefore
                // then runs once per download start.
                super.onStart(request);
                callback.onBefore();
            }

            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
                // Called repeatedly during the transfer; super runs first, then the caller gets
                // the current fraction and total size.
                callback.onProgress(progress.fraction, progress.totalSize);
            }
        });
    }

}
