// Stand-in for update_app (com.vector.update_app.UpdateCallback) because it is not served here.
// An interface here, since the app implements it as an object without a constructor call.
package com.vector.update_app;

public interface UpdateCallback {

    /** Turns the server's answer into a bean; its update flag decides between hasNewApp and noNewApp. */
    UpdateAppBean parseJson(String json);

    void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager);

    default void onBefore() {
    }

    default void onAfter() {
    }

    default void noNewApp(String error) {
    }
}
