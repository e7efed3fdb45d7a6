/*
 * Static entry point that sets the scan timeout, routes native log lines to Android logging,
 * creates native device handles and runs headband discovery through FusiLibrary. searchHeadbands
 * gives the native search a callback, turns the device records it gets back into FusiHeadband
 * objects and posts the listener calls to the main thread. The timeout is shared static state read
 * by the two-argument search, so config has to run first for its value to apply.
 */
package tech.velvivan.fusi.sdk;

import android.util.Log;

import androidx.annotation.Nullable;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fusi.sdk.util.thread.MainThreadRunner;
import tech.velvivan.fusi.sdk.bridge.FusiDeviceInfo;
import tech.velvivan.fusi.sdk.bridge.FusiError;
import tech.velvivan.fusi.sdk.bridge.FusiLibrary;
import tech.velvivan.fusi.sdk.bridge.OnFusiDeviceSearchFinishedCallback;
import tech.velvivan.fusi.sdk.bridge.OnLogCallback;

public class FusiSDK {
    /**
     * Passed as-is to fusi_devices_search by the two-argument searchHeadbands.
     */
    public static int headbandScanTimeout = 1000;

    public static OnLogCallback onLogCallback = new OnLogCallback() {
        @Override
        public void invoke(String message) {
            Log.i("FusiSDK", message);
        }
    };

    /**
     * Only the headbandScanTimeout key is read; a Double such as 1500.9 is truncated to 1500, an
     * Integer is used as is, and other types or a missing key leave the current value.
     */
    public static void config(Map<String, Object> json) {
        if (json.containsKey("headbandScanTimeout")) {
            Object value = json.get("headbandScanTimeout");
            if (value instanceof Double) {
                headbandScanTimeout = ((Double) value).intValue();
            }
            if (value instanceof Integer) {
                headbandScanTimeout = (int) value;
            }
        }
    }

    public static Pointer createDevice(String mac, String name, String ip) {
        FusiDeviceInfo.ByValue deviceInfo = new FusiDeviceInfo.ByValue();
        deviceInfo.mac = mac;
        deviceInfo.name = name;
        deviceInfo.ip = ip;
        return FusiLibrary.INSTANCE.fusi_device_create(deviceInfo);
    }

    public static int searchHeadbands(OnFoundFusiHeadbandListener onFoundFusiHeadbandListener, @Nullable OnErrorListener onError) {
        return FusiSDK.searchHeadbands(onFoundFusiHeadbandListener, onError, headbandScanTimeout);
    }

    /**
     * Native log lines reach Android logging only after this call; the callback stays referenced
     * through the static onLogCallback field.
     */
    public static void startLogging() {
        FusiLibrary.INSTANCE.set_log_callback(onLogCallback);
    }

    public static int searchHeadbands(OnFoundFusiHeadbandListener onFoundFusiHeadbandListener, @Nullable OnErrorListener onError, int timeout) {
        return FusiLibrary.INSTANCE.fusi_devices_search(new OnFusiDeviceSearchFinishedCallback() {
            @Override
            public void invoke(FusiDeviceInfo.ByReference deviceInfoPtr, int deviceCount, FusiError.ByReference error) {
                final List<FusiHeadband> fusiHeadbands = new ArrayList<>();
                // A negative count signals failure; the native error is copied into a
                // FusiHeadbandError before posting and is dropped if no error listener was given.
                if (deviceCount < 0) { //failure
                    final FusiHeadbandError e = new FusiHeadbandError(error.code, error.message);
                    if (onError != null) {
                        MainThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                onError.onError(e);
                            }
                        });
                    }
                } else if (deviceCount > 0) { // devices found
                    // toArray reads deviceCount consecutive structs starting at the returned
                    // pointer.
                    Structure[] devices = deviceInfoPtr.toArray(deviceCount);
                    for (int i = 0; i < deviceCount; i += 1) {
                        FusiDeviceInfo deviceInfo = (FusiDeviceInfo.ByReference) devices[i];
                        FusiHeadband fusiHeadband = FusiHeadband.createFusiHeadband(deviceInfo.mac, deviceInfo.name, deviceInfo.ip);
                        fusiHeadbands.add(fusiHeadband);
                    }
                }
                // The found-listener runs on every path, so after a failure it still receives an
                // empty list, just as when zero devices are found.
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        onFoundFusiHeadbandListener.onFoundFusiHeadband(fusiHeadbands);
                    }
                });
            }
        }, timeout);
    }
}
