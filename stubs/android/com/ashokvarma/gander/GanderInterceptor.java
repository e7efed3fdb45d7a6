// Stand-in for Gander (com.ashokvarma.gander.GanderInterceptor) because it is not served here.
// An HTTP inspector is not rebuilt: this interceptor passes every request on unchanged.
package com.ashokvarma.gander;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class GanderInterceptor implements Interceptor {

    private final Context context;
    private boolean showNotification;

    public GanderInterceptor(Context context) {
        this.context = context.getApplicationContext();
    }

    public GanderInterceptor showNotification(boolean show) {
        showNotification = show;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
