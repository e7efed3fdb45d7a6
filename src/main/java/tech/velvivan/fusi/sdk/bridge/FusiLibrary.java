package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import standin.headband.StandInHeadband;

/**
 * The native headband library ("fusi"). A device is a Pointer made by fusi_device_create; the
 * calls that take a FusiDeviceInfo need no device. Callbacks may come on any native thread.
 */
public interface FusiLibrary extends Library {

    /**
     * The native library when it can be loaded; without it (no libfusi on this machine), the
     * stand-in for one headband.
     */
    FusiLibrary INSTANCE = Loader.load();

    Pointer fusi_device_create(FusiDeviceInfo.ByValue deviceInfo);

    /** Searches for at most timeout ms; returns 0 when the search started. */
    int fusi_devices_search(OnFusiDeviceSearchFinishedCallback callback, int timeout);

    void set_log_callback(OnLogCallback callback);

    void set_ip(Pointer device, String ip);

    void fusi_connect(Pointer device, OnConnectionChangeCallback callback, int autoReconnect);

    int fusi_disconnect(Pointer device);

    double get_alpha_peak(Pointer device);

    double get_battery_level(Pointer device);

    int get_device_contact_state(Pointer device);

    int get_device_mode(Pointer device);

    int get_device_orientation(Pointer device);

    String get_firmware_info(Pointer device);

    String get_firmware_version(Pointer device);

    int is_charging(Pointer device);

    int is_impedance_test_enabled(Pointer device);

    void set_impedance_test_enabled(Pointer device, int enabled);

    /** color is 0xRRGGBB00. */
    void fusi_set_forehead_led_color(Pointer device, int color);

    int fusi_update_firmware(Pointer device, Pointer data, int length, OnFirmwareUpdateStatusCallback callback);

    void set_attention_callback(Pointer device, OnAttentionCallback callback);

    void set_blink_callback(Pointer device, OnBlinkCallback callback);

    void set_meditation_callback(Pointer device, OnMeditationCallback callback);

    void set_error_callback(Pointer device, OnErrorCallback callback);

    void set_eeg_stats_callback(Pointer device, OnEEGStatsCallback callback);

    void set_eeg_data_callback(Pointer device, OnEEGDataCallback callback);

    void set_device_connection_callback(Pointer device, OnConnectionChangeCallback callback);

    void set_device_contact_state_callback(Pointer device, OnDeviceContactStateCallback callback);

    void set_device_orientation_callback(Pointer device, OnOrientationChangeCallback callback);

    void set_powerband_noise_callback(Pointer device, OnSignalQualityWarningCallback callback);

    int fusi_check_wifi_connectivity(FusiDeviceInfo.ByValue deviceInfo);

    int fusi_restart(FusiDeviceInfo.ByValue deviceInfo);

    int fusi_set_station_mode(FusiDeviceInfo.ByValue deviceInfo, int mode);

    int fusi_scan_wifi(FusiDeviceInfo.ByValue deviceInfo, OnWifiScanFinishedCallback callback);

    int fusi_switch_wifi(FusiDeviceInfo.ByValue deviceInfo, WifiInfo.ByValue wifi, OnSwitchWifiFinishedCallback callback);

    final class Loader {
        static FusiLibrary load() {
            try {
                return Native.load("fusi", FusiLibrary.class);
            } catch (UnsatisfiedLinkError e) {
                return new StandInHeadband();
            }
        }
    }
}
