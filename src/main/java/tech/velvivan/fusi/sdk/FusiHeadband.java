package tech.velvivan.fusi.sdk;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

import fusi.sdk.util.thread.MainThreadRunner;
import tech.velvivan.fusi.sdk.bridge.EEGData;
import tech.velvivan.fusi.sdk.bridge.EEGStats;
import tech.velvivan.fusi.sdk.bridge.FusiDeviceInfo;
import tech.velvivan.fusi.sdk.bridge.FusiDeviceMap;
import tech.velvivan.fusi.sdk.bridge.FusiDevicePointerMap;
import tech.velvivan.fusi.sdk.bridge.FusiError;
import tech.velvivan.fusi.sdk.bridge.FusiLibrary;
import tech.velvivan.fusi.sdk.bridge.OnAttentionCallback;
import tech.velvivan.fusi.sdk.bridge.OnBlinkCallback;
import tech.velvivan.fusi.sdk.bridge.OnConnectionChangeCallback;
import tech.velvivan.fusi.sdk.bridge.OnDeviceContactStateCallback;
import tech.velvivan.fusi.sdk.bridge.OnEEGDataCallback;
import tech.velvivan.fusi.sdk.bridge.OnEEGStatsCallback;
import tech.velvivan.fusi.sdk.bridge.OnErrorCallback;
import tech.velvivan.fusi.sdk.bridge.OnFirmwareUpdateStatusCallback;
import tech.velvivan.fusi.sdk.bridge.OnMeditationCallback;
import tech.velvivan.fusi.sdk.bridge.OnOrientationChangeCallback;
import tech.velvivan.fusi.sdk.bridge.OnSignalQualityWarningCallback;
import tech.velvivan.fusi.sdk.bridge.OnSwitchWifiFinishedCallback;
import tech.velvivan.fusi.sdk.bridge.OnWifiScanFinishedCallback;
import tech.velvivan.fusi.sdk.bridge.WifiInfo;

/**
 * Object for representing FUSI headband
 */
public class FusiHeadband {

    private static final String TAG = "FusiHeadband";

    /**
     * mac is the key for both FusiDeviceMap and FusiDevicePointerMap, so it is fixed for the life
     * of the instance.
     */
    public final String mac;
    public String name;
    public String ip;

    public int connectionState = 3;

    /**
     * The native callback objects are kept in fields because JNA does not keep a Java callback
     * alive on its own. Without a strong reference, the garbage collector could free one while the
     * native library still calls it.
     */
    public OnAttentionCallback onAttentionNativeCallback;
    public OnAttentionListener onAttentionListener;

    public OnBlinkCallback onBlinkNativeCallback;
    public OnBlinkListener onBlinkListener;

    public OnMeditationCallback onMeditationNativeCallback;
    public OnMeditationListener onMeditationListener;

    public OnErrorCallback onErrorNativeCallback;
    public OnErrorListener onErrorListener;

    public OnEEGStatsCallback onBrainWaveNativeCallback;
    public OnBrainWaveListener onBrainWaveListener;

    public OnDeviceContactStateCallback onContactStateChangeNativeCallback;
    public OnContactStateChangeListener onContactStateChangeListener;

    public OnOrientationChangeCallback onOrientationChangeNativeCallback;
    public OnOrientationChangeListener onOrientationChangeListener;

    public OnSignalQualityWarningCallback onSignalQualityWarningNativeCallback;
    public OnSignalQualityWarningListener onSignalQualityWarningListener;

    public OnEEGDataCallback onEEGNativeCallback;
    public OnEEGListener onEEGListener;

    public OnConnectionChangeCallback onConnectionChangeNativeCallback;
    public OnConnectionChangeListener onConnectionChangeListener;

    public OnFirmwareUpdateStatusCallback onFirmwareUpdateStatusNativeCallback;
    public OnFirmwareUpdateListener onFirmwareUpdateListener;

    /**
     * The constructor does not register the instance in FusiDeviceMap; createFusiHeadband does,
     * and it keeps one instance per mac.
     */
    public FusiHeadband(String mac, String name, String ip) {
        this.mac = mac;
        this.name = name;
        this.ip = ip;
    }

    /**
     * Create an instance of FusiHeadband
     *
     * @param mac  mac address of the device.
     * @param name name of the device.
     * @param ip   ip address of the device.
     * @return an FusiHeadband instance.
     */
    public static FusiHeadband createFusiHeadband(final String mac, String name, String ip) {
        // There is one FusiHeadband per mac. A repeated mac returns the existing instance with its
        // name refreshed, and its ip is pushed to the native device only when it actually changed.
        if (FusiDeviceMap.has(mac)) {
            final FusiHeadband existing = FusiDeviceMap.get(mac);
            existing.name = name;
            if (!existing.ip.equals(ip)) {
                existing.ip = ip;
                if (FusiDevicePointerMap.has(mac)) {
                    FusiLibrary.INSTANCE.set_ip(FusiDevicePointerMap.get(mac), ip);
                }

                // 3 is the initial state and the value disconnect() writes. Any other state means
                // the device was connected or connecting and has to reconnect to the new ip. The
                // 500 ms delay leaves time for the disconnect to take effect first.
                if (existing.connectionState != 3) {
                    // Reconnect to the new ip after a short delay.
                    existing.disconnect();
                    MainThreadRunner.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            existing.connect(existing.onConnectionChangeListener);
                        }
                    }, 500);
                }
            }
            return existing;
        } else {
            FusiHeadband headband = new FusiHeadband(mac, name, ip);
            FusiDeviceMap.set(mac, headband);
            return headband;
        }
    }

    /**
     * A fresh struct is built from the current fields on every call, so an ip updated by
     * createFusiHeadband is used by the next call. Methods that pass this struct instead of a
     * device pointer do not require connect and never throw the "before connect" exception.
     */
    private FusiDeviceInfo.ByValue getDeviceInfo() {
        final FusiDeviceInfo.ByValue fusiDeviceInfo = new FusiDeviceInfo.ByValue();
        fusiDeviceInfo.mac = mac;
        fusiDeviceInfo.name = name;
        fusiDeviceInfo.ip = ip;
        return fusiDeviceInfo;
    }

    private void onConnectionChange(final int newConnectionState) {
        connectionState = newConnectionState;
        Log.w("fusiheadband", "new connection state: " + newConnectionState);
    }

    /**
     * Check the WiFi connectivity of the headband.
     *
     * @return result code from the native library.
     */
    public int checkWifiConnectivity() {
        return FusiLibrary.INSTANCE.fusi_check_wifi_connectivity(getDeviceInfo());
    }

    /**
     * Connect to FUSI headband.
     *
     * @param onConnectionChangeListener OnConnectionChange listener callback.
     */
    public void connect(final OnConnectionChangeListener onConnectionChangeListener) {
        final Pointer pointer;
        if (FusiDevicePointerMap.has(mac)) {
            pointer = FusiDevicePointerMap.get(mac);
        } else {
            pointer = FusiSDK.createDevice(mac, name, ip);
            FusiDevicePointerMap.set(mac, pointer);
        }

        // Listeners set before connect were only stored, because no native device existed yet.
        // They are registered here now that a pointer is available.
        if (onAttentionListener != null) setOnAttentionListener(onAttentionListener);
        if (onBrainWaveListener != null) setOnBrainWaveListener(onBrainWaveListener);
        if (onMeditationListener != null) setOnMeditationListener(onMeditationListener);
        if (onContactStateChangeListener != null) setOnContactStateChangeListener(onContactStateChangeListener);
        if (onEEGListener != null) setOnEEGListener(onEEGListener);
        if (onErrorListener != null) setOnErrorListener(onErrorListener);
        if (onOrientationChangeListener != null) setOnOrientationChangeListener(onOrientationChangeListener);
        if (onBlinkListener != null) setOnBlinkListener(onBlinkListener);
        if (onSignalQualityWarningListener != null) setOnSignalQualityListener(onSignalQualityWarningListener);

        // The listener passed to connect is captured here but not stored in
        // onConnectionChangeListener. The reconnect in createFusiHeadband reads that field, so
        // only a listener set through setOnConnectionChangeListener is reused after an ip change.
        onConnectionChangeNativeCallback = new OnConnectionChangeCallback() {
            @Override
            public void invoke(String mac, final int connectionState) {
                // The state is written on the native callback thread before the listener is
                // posted. getConnectionState therefore already returns the new value when the
                // listener runs.
                FusiHeadband.this.onConnectionChange(connectionState);

                if (onConnectionChangeListener != null) {
                    MainThreadRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            onConnectionChangeListener.onConnectionChange(connectionState);
                        }
                    });
                }
            }
        };

        FusiLibrary.INSTANCE.fusi_connect(pointer, onConnectionChangeNativeCallback, 1);
    }

    /**
     * Disconnect from FUSI headband.
     */
    public void disconnect() {
        // disconnect requires a native device created by connect or updateFirmware. The state is
        // set to 3 before the native call, so it reads 3 even if the native disconnect fails; a
        // failure is only logged. The pointer stays in FusiDevicePointerMap, so the getters keep
        // working afterwards.
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling disconnect before connect");
        }

        connectionState = 3;
        final Pointer pointer = FusiDevicePointerMap.get(mac);
        int ret = FusiLibrary.INSTANCE.fusi_disconnect(pointer);

        if (ret != 0) {
            Log.w(TAG, "Device disconnect failure:" + ret);
        }
    }

    /**
     * Get the latest alpha peak of the headband.
     *
     * @return Nullable double measured by the headband.
     */
    public @Nullable
    Double getAlphaPeak() {
        // Every getter that uses the device pointer throws until connect or updateFirmware has
        // created the native device for this mac.
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling getAlphaPeak before connect");
        }

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        double v = FusiLibrary.INSTANCE.get_alpha_peak(pointer);
        // Zero and negative readings are both returned as null, so a real 0 cannot be told apart
        // from no reading.
        return v > 0 ? v : null;
    }

    /**
     * Get the current battery level of the headband.
     *
     * @return battery level, or null if it is not positive.
     */
    public @Nullable
    Double getBatteryLevel() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling getBatteryLevel before connect");
        }

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        double batteryLevel = FusiLibrary.INSTANCE.get_battery_level(pointer);

        // As with the alpha peak, any value of 0 or below becomes null.
        return batteryLevel > 0 ? batteryLevel : null;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Get the current contact state of the headband.
     *
     * @return an integer representing the device's contact state.
     */
    public int getDeviceContactState() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling getDeviceContactState before connect");
        }

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.get_device_contact_state(pointer);
    }

    /**
     * Get the current device mode of the headband.
     *
     * @return an integer stating the mode of the device.
     */
    public int getDeviceMode() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling getDeviceMode before connect");
        }
        final Pointer pointer = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.get_device_mode(pointer);
    }

    /**
     * Get the current orientation of the headband.
     *
     * @return an integer stating the orientation of the device.
     */
    public int getDeviceOrientation() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling getDeviceOrientation before connect");
        }
        final Pointer pointer = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.get_device_orientation(pointer);
    }

    /**
     * Get the firmware information of the headband.
     *
     * @return firmware information, may be null.
     */
    public @Nullable
    String getFirmwareInfo() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling getFirmwareInfo before connect");
        }

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.get_firmware_info(pointer);
    }

    /**
     * Get the firmware version of the headband.
     *
     * @return String representation of firmware version or null if no version info on the headband.
     */
    public @Nullable
    String getFirmwareVersion() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling getFirmwareVersion before connect");
        }

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.get_firmware_version(pointer);
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    /**
     * Whether the headband is charging.
     *
     * @return true if the headband is charging.
     */
    public boolean isCharging() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling isCharging before connect");
        }
        final Pointer pointer = FusiDevicePointerMap.get(mac);
        // Any positive native result counts as charging; zero and negative results read as false.
        return FusiLibrary.INSTANCE.is_charging(pointer) > 0;
    }

    /**
     * Get the status of the EEG impedance test state of the headband.
     *
     * @return true if EEG impedance test state is currently on
     */
    public boolean isImpedanceTestEnabled() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling isImpedanceTestEnabled before connect");
        }
        final Pointer pointer = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.is_impedance_test_enabled(pointer) > 0;
    }

    /**
     * Restart the headband.
     *
     * @return result code from the native library.
     */
    public int restart() {
        return FusiLibrary.INSTANCE.fusi_restart(getDeviceInfo());
    }

    /**
     * Search on headband to find available WiFis.
     *
     * @param foundWifiListener called when a scan result is ready to process
     * @param errorListener     called if an error happened
     * @return result code from the native library.
     */
    public int scanWifi(final OnFoundWifiListener foundWifiListener, final OnErrorListener errorListener) {
        return FusiLibrary.INSTANCE.fusi_scan_wifi(getDeviceInfo(), new OnWifiScanFinishedCallback() {
            @Override
            public void invoke(final WifiInfo.ByReference wifiList, final int count, final FusiError.ByReference error) {
                final List<Wifi> wifiArrayList = new ArrayList<>();

                // A negative count signals an error. The error is posted first, and
                // foundWifiListener is still called afterwards with an empty list. A count of zero
                // also yields an empty list.
                if (count < 0) {
                    final FusiHeadbandError headbandError = new FusiHeadbandError(error.code, error.message);

                    if (errorListener != null) {
                        MainThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                errorListener.onError(headbandError);
                            }
                        });
                    }
                } else if (count > 0) {
                    // JNA's toArray reads count consecutive structures starting at wifiList. Their
                    // fields are copied into Wifi objects during the callback, so the posted task
                    // touches only Java objects.
                    final Structure[] wifiInfoList = wifiList.toArray(count);
                    for (int i = 0; i < count; i++) {
                        WifiInfo.ByReference wifiInfo = (WifiInfo.ByReference) wifiInfoList[i];
                        Wifi wifi = new Wifi(wifiInfo.ssid, wifiInfo.mac, wifiInfo.encryption);
                        wifiArrayList.add(wifi);
                    }
                }

                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        foundWifiListener.onFoundWifi(wifiArrayList);
                    }
                });
            }
        });
    }

    /**
     * Set the forehead led light to specified rgb color.
     *
     * @param red   red color value
     * @param green green color value
     * @param blue  blue color value
     */
    public void setForeheadLEDLight(int red, int green, int blue) {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling setForeheadLEDLight before connect");
        }
        final Pointer pointer = FusiDevicePointerMap.get(mac);
        // Packs the components as 0xRRGGBB00. For example, red 255, green 128, blue 0 gives
        // 0xFF800000 (int -8388608). Components are not masked, so each should stay within 0..255;
        // a larger value spills into the neighbouring byte.
        final int color = ((red << 24) | (green << 16) | (blue << 8));
        FusiLibrary.INSTANCE.fusi_set_forehead_led_color(pointer, color);
    }

    /**
     * Enable or disable the impedance test on the headband.
     *
     * @param enable true to enable impedance test, false to disable impedance test
     */
    public void setImpedanceTestEnabled(boolean enable) {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException(TAG + ":Calling setImpedanceTestEnabled before connect");
        }
        final Pointer pointer = FusiDevicePointerMap.get(mac);
        // The native side takes 1 to enable and 0 to disable.
        FusiLibrary.INSTANCE.set_impedance_test_enabled(pointer, enable ? 1 : 0);
    }

    /**
     * Register a method which will be called when FusiHeadband headband's attention status changes.
     *
     * @param callback called when headband's attention status changes, this callback is executed on the main UI thread.
     */
    public void setOnAttentionListener(final OnAttentionListener callback) {
        onAttentionListener = callback;
        // The listener is stored even when there is no native device yet, so connect can register
        // it later. Passing null clears the field but leaves the native callback registered;
        // events still arrive and are dropped when the posted task finds no listener. The same
        // pattern holds for every setOn...Listener method below.
        if (!FusiDevicePointerMap.has(mac) || callback == null) return;

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        final FusiHeadband headband = this;
        onAttentionNativeCallback = new OnAttentionCallback() {
            @Override
            public void invoke(String mac, final double attention) {

                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener field is read when the posted task runs, not when the event
                        // arrives. An event that is already queued is therefore delivered to
                        // whichever listener is current at that moment.
                        if (headband.onAttentionListener != null) {
                            headband.onAttentionListener.onAttention(attention);
                        }
                    }
                });
            }
        };
        FusiLibrary.INSTANCE.set_attention_callback(pointer, onAttentionNativeCallback);
    }

    /**
     * Register a method which will be called when FusiHeadband headband detects a blink.
     *
     * @param callback called when headband detects a blink, this callback is executed on the main UI thread.
     */
    public void setOnBlinkListener(final OnBlinkListener callback) {
        onBlinkListener = callback;
        if (!FusiDevicePointerMap.has(mac) || callback == null) return;

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        final FusiHeadband headband = this;
        onBlinkNativeCallback = new OnBlinkCallback() {
            @Override
            public void invoke(String mac) {
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (headband.onBlinkListener != null) {
                            headband.onBlinkListener.onBlink();
                        }
                    }
                });
            }
        };
        FusiLibrary.INSTANCE.set_blink_callback(pointer, onBlinkNativeCallback);
    }

    /**
     * Register a method which will be called when FUSI headband's brain wave status changes.
     *
     * @param callback called when headband's brain wave status changes, this callback is executed on the main UI thread.
     */
    public void setOnBrainWaveListener(final OnBrainWaveListener callback) {
        onBrainWaveListener = callback;
        if (!FusiDevicePointerMap.has(mac) || callback == null) return;

        // The six band values are copied into a BrainWave during the callback, before the task is
        // posted.
        final Pointer pointer = FusiDevicePointerMap.get(mac);
        final FusiHeadband headband = this;
        onBrainWaveNativeCallback = new OnEEGStatsCallback() {
            @Override
            public void invoke(String mac, final EEGStats.ByReference eegStats) {
                final BrainWave brainWave = new BrainWave(
                        eegStats.delta,
                        eegStats.theta,
                        eegStats.alpha,
                        eegStats.lowBeta,
                        eegStats.highBeta,
                        eegStats.gamma);

                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (headband.onBrainWaveListener != null) {
                            headband.onBrainWaveListener.onBrainWave(brainWave);
                        }
                    }
                });
            }
        };
        FusiLibrary.INSTANCE.set_eeg_stats_callback(pointer, onBrainWaveNativeCallback);
    }

    /**
     * Register a method which will be called when FUSI headband connects or disconnects.
     *
     * @param callback called when headband's connection state changes, this callback is executed on the main UI thread.
     */
    public void setOnConnectionChangeListener(final OnConnectionChangeListener callback) {
        onConnectionChangeListener = callback;
        if (!FusiDevicePointerMap.has(mac) || callback == null) return;

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        final FusiHeadband headband = this;
        // This replaces the callback that connect registered in the same field. Like connect's
        // callback, it updates connectionState on the native thread before the listener is posted.
        onConnectionChangeNativeCallback = new OnConnectionChangeCallback() {
            @Override
            public void invoke(String mac, final int result) {
                FusiHeadband.this.onConnectionChange(result);

                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (headband.onConnectionChangeListener != null) {
                            headband.onConnectionChangeListener.onConnectionChange(result);
                        }
                    }
                });
            }
        };
        FusiLibrary.INSTANCE.set_device_connection_callback(pointer, onConnectionChangeNativeCallback);
    }

    /**
     * Register a method which will be called when FUSI headband's contact state changes.
     *
     * @param callback called when headband's contact state changes, this callback is executed on the main UI thread.
     */
    public void setOnContactStateChangeListener(final OnContactStateChangeListener callback) {
        onContactStateChangeListener = callback;
        if (!FusiDevicePointerMap.has(mac) || callback == null) return;

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        final FusiHeadband headband = this;
        onContactStateChangeNativeCallback = new OnDeviceContactStateCallback() {
            @Override
            public void invoke(String mac, final int contactState) {

                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (headband.onContactStateChangeListener != null) {
                            headband.onContactStateChangeListener.onContactStateChange(contactState);
                        }
                    }
                });
            }
        };
        FusiLibrary.INSTANCE.set_device_contact_state_callback(pointer, onContactStateChangeNativeCallback);
    }

    /**
     * Register a method which will be called when FUSI headband's orientation changes.
     *
     * @param callback called when headband's orientation changes, this callback is executed on the main UI thread.
     */
    public void setOnOrientationChangeListener(final OnOrientationChangeListener callback) {
        onOrientationChangeListener = callback;
        if (!FusiDevicePointerMap.has(mac) || callback == null) return;

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        final FusiHeadband headband = this;
        onOrientationChangeNativeCallback = new OnOrientationChangeCallback() {
            @Override
            public void invoke(String mac, final int orientation) {
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (headband.onOrientationChangeListener != null) {
                            headband.onOrientationChangeListener.onOrientationChange(orientation);
                        }
                    }
                });
            }
        };

        FusiLibrary.INSTANCE.set_device_orientation_callback(pointer, onOrientationChangeNativeCallback);
    }

    /**
     * Register a method which will be called when FUSI headband's poor signal status changes.
     *
     * @param callback called when headband's poor signal status changes, this callback is executed on the main UI thread.
     */
    public void setOnSignalQualityListener(final OnSignalQualityWarningListener callback) {
        onSignalQualityWarningListener = callback;
        if (!FusiDevicePointerMap.has(mac) || callback == null) return;

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        final FusiHeadband headband = this;
        onSignalQualityWarningNativeCallback = new OnSignalQualityWarningCallback() {
            @Override
            public void invoke(String mac) {
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (headband.onSignalQualityWarningListener != null) {
                            headband.onSignalQualityWarningListener.onWarning();
                        }
                    }
                });
            }
        };
        FusiLibrary.INSTANCE.set_powerband_noise_callback(pointer, onSignalQualityWarningNativeCallback);
    }

    /**
     * Register a method which will be called when headband error.
     *
     * @param callback called when headband error, this callback is executed on the main UI thread.
     */
    public void setOnErrorListener(final OnErrorListener callback) {
        onErrorListener = callback;
        if (!FusiDevicePointerMap.has(mac) || callback == null) return;

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        final FusiHeadband headband = this;
        onErrorNativeCallback = new OnErrorCallback() {
            @Override
            public void invoke(String mac, final FusiError.ByValue error) {
                // The error is converted to a FusiHeadbandError during the callback, so the posted
                // task carries only Java values.
                final FusiHeadbandError headbandError = new FusiHeadbandError(error.code, error.message);

                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (headband.onErrorListener != null) {
                            headband.onErrorListener.onError(headbandError);
                        }
                    }
                });
            }
        };
        FusiLibrary.INSTANCE.set_error_callback(pointer, onErrorNativeCallback);
    }

    /**
     * Register a method which will be called when FUSI headband's meditation status changes.
     *
     * @param callback called when headband's meditation status changes, this callback is executed on the main UI thread.
     */
    public void setOnMeditationListener(final OnMeditationListener callback) {
        onMeditationListener = callback;
        if (!FusiDevicePointerMap.has(mac) || callback == null) return;

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        final FusiHeadband headband = this;
        onMeditationNativeCallback = new OnMeditationCallback() {
            @Override
            public void invoke(String mac, final double meditation) {
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (headband.onMeditationListener != null) {
                            headband.onMeditationListener.onMeditation(meditation);
                        }
                    }
                });
            }
        };
        FusiLibrary.INSTANCE.set_meditation_callback(pointer, onMeditationNativeCallback);
    }

    /**
     * Register a method which will be called when FUSI headband produce an EEG sample together with the sample rate.
     *
     * @param callback called when headband produces a sample, this callback is executed on the main UI thread.
     */
    public void setOnEEGListener(final OnEEGListener callback) {
        onEEGListener = callback;
        if (!FusiDevicePointerMap.has(mac) || callback == null) return;

        final Pointer pointer = FusiDevicePointerMap.get(mac);
        final FusiHeadband headband = this;
        onEEGNativeCallback = new OnEEGDataCallback() {
            @Override
            public void invoke(final String mac, final EEGData.ByReference eegData) {
                // Copies eegData.size doubles out of the native buffer during the callback, so the
                // EEG handed to the main thread holds a plain Java array. With 8-byte doubles, a
                // size of 250 allocates 2000 bytes.
                Memory samples = new Memory((long) (eegData.size * Native.getNativeSize(Double.TYPE)));
                for (int i = 0; i < eegData.size; i++) {
                    samples.setDouble((long) i * Native.getNativeSize(Double.TYPE), eegData.data.getDouble((long) i * Native.getNativeSize(Double.TYPE)));
                }
                final EEG eeg = new EEG(eegData.sample_rate, samples.getDoubleArray(0, eegData.size), eegData.pga);
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (headband.onEEGListener != null) {
                            headband.onEEGListener.onEEG(eeg);
                        }
                    }
                });
            }
        };
        FusiLibrary.INSTANCE.set_eeg_data_callback(pointer, onEEGNativeCallback);
    }

    /**
     * Change the station mode of given headband.
     *
     * @param mode Desired station mode.
     * @return result code from the native library.
     */
    public int setStationMode(int mode) {
        return FusiLibrary.INSTANCE.fusi_set_station_mode(getDeviceInfo(), mode);
    }

    /**
     * Set the WiFi connection on headband.
     *
     * @param wifi     The WiFi to switch to
     * @param password The user password for given SSID
     * @param listener Switch listener called when WiFi switch finished
     * @return result code from the native library.
     */
    public int switchWifi(Wifi wifi, String password, final OnWifiSwitchListener listener) {
        final WifiInfo.ByValue wifiInfoValue = new WifiInfo.ByValue();
        wifiInfoValue.ssid = wifi.getSsid();
        wifiInfoValue.mac = wifi.getMac();
        wifiInfoValue.encryption = wifi.getEncryption();
        wifiInfoValue.password = password;
        return FusiLibrary.INSTANCE.fusi_switch_wifi(getDeviceInfo(), wifiInfoValue, new OnSwitchWifiFinishedCallback() {
            @Override
            public void invoke(final int result) {
                if (listener != null) {
                    MainThreadRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a result of exactly 0 is reported as success. A negative result
                            // is also logged, while a positive non-zero result is reported as
                            // failure without a log entry.
                            listener.onWifiSwitch(result == 0);
                            if (result < 0) {
                                Log.e("switchWifi", "Failed with error:" + Integer.toString(result));
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public String toString() {
        return "FusiHeadband{" +
                "mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                '}';
    }

    /**
     * Update the firmware of the device.
     *
     * @param firmwareData  OTA data buffer.
     * @param listener OTA status listener callback.
     */
    public void updateFirmware(byte[] firmwareData, @NonNull OnFirmwareUpdateListener listener) {
        // store OnFirmwareUpdateListener
        onFirmwareUpdateListener = listener;
        // The native device is created here if needed, so a firmware update does not require a
        // prior connect.
        final Pointer pointer;
        if (FusiDevicePointerMap.has(mac)) {
            pointer = FusiDevicePointerMap.get(mac);
        } else {
            pointer = FusiSDK.createDevice(mac, name, ip);
            FusiDevicePointerMap.set(mac, pointer);
        }

        final FusiHeadband headband = this;
        // Unlike the other listeners, firmware update status is delivered on whatever thread the
        // native library calls from, not posted to the main thread. A negative otaStatus is
        // reported through onError, and zero or above through onUpdate with the progress value.
        onFirmwareUpdateStatusNativeCallback = new OnFirmwareUpdateStatusCallback() {
            @Override
            public void invoke(String deviceMac, int otaStatus, int curProgress) {
                if (headband.onFirmwareUpdateListener == null) return;

                if (otaStatus < 0) {
                    headband.onFirmwareUpdateListener.onError(FusiOTAMessageFactory.getFirmwareUpdateError(otaStatus));
                } else {
                    headband.onFirmwareUpdateListener.onUpdate(FusiOTAMessageFactory.getFirmwareUpdateStatus(otaStatus, curProgress));
                }
            }
        };

        // copy byte[] into native memory
        Memory buffer = new Memory(firmwareData.length);
        // An empty firmwareData array makes the Memory allocation throw before anything reaches
        // the native library.
        buffer.write(0, firmwareData, 0, firmwareData.length);

        int ret = FusiLibrary.INSTANCE.fusi_update_firmware(pointer,
                buffer,
                firmwareData.length,
                onFirmwareUpdateStatusNativeCallback);

        // check error
        if (ret != 0) {
            // A non-zero return is only logged, because the method returns nothing. Progress and
            // errors after the update starts arrive through the listener.
            Log.e(TAG, "Device update firmware failure:" + ret);
        }
    }
}
