package app.network;

import c.b.j0;

import d.s.a.f.e_2;
import d.s.a.m.f_2;

import java.io.File;
import java.util.Map;

import app.context.AppUtils2;

import tech.velvivan.focusnow.R;

/**
 * Every outcome of these requests reaches the caller through the passed callback; none of the
 * methods returns a result.
 */
public class RequestBridge implements d.y.a.b {

    /**
     * Success hands response.a() to callback.a unchanged. Any failure collapses to the same
     * localized text, so the cause is not passed on.
     */
    @Override
    public void M(@j0 String url, @j0 Map<String, String> param, @j0 final d.y.a.b.a callback) {
        ((d.s.a.n.f_2) d.s.a.b.w(url).j0(param))
                .D(new e_2() {
                    @Override
                    public void c(f_2<String> response) {
                        super.c(response);
                        // Failures are reported with a generic localized message
                        callback.onError(AppUtils2.Companion.getApplication().getString(R.string.exception));
                    }

                    @Override
                    public void d(f_2<String> response) {
                        callback.a(response.a());
                    }
                });
    }

    /**
     * Same contract as M, built from d.s.a.b.h instead of d.s.a.b.w.
     */
    @Override
    public void W(@j0 String url, @j0 Map<String, String> param, @j0 final d.y.a.b.a callback) {
        ((d.s.a.n.b) d.s.a.b.h(url).j0(param))
                .D(new e_2() {
                    @Override
                    public void c(f_2<String> response) {
                        super.c(response);
                        callback.onError(AppUtils2.Companion.getApplication().getString(R.string.exception));
                    }

                    @Override
                    public void d(f_2<String> response) {
                        callback.a(response.a());
                    }
                });
    }

    /**
     * parent and fileName go to the d_2 constructor. callback.d() fires from f, and the progress
     * fields f then g are forwarded in that order.
     */
    @Override
    public void X(@j0 String url, @j0 String parent, @j0 String fileName, @j0 final d.y.a.b.b_2 callback) {
        d.s.a.b.h(url).D(new d.s.a.f.d_2(parent, fileName) {
            @Override
            public void c(f_2<File> response) {
                super.c(response);
                callback.onError(AppUtils2.Companion.getApplication().getString(R.string.exception));
            }

            @Override
            public void d(f_2<File> response) {
                callback.c(response.a());
            }

            @Override
            public void f(d.s.a.n.i.e_2<File, ? extends d.s.a.n.i.e_2> request) {
                super.f(request);
                callback.d();
            }

            @Override
            public void g(d.s.a.m.e_2 progress) {
                super.g(progress);
                callback.b(progress.f, progress.g);
            }
        });
    }

}
