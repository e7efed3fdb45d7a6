/*
 * Stand-in for the EEG headband and its native library (libfusi), which this machine does not have.
 * FusiLibrary falls back to it when Native.load("fusi") fails. It acts as one headband on this machine
 * (127.0.0.1): a search finds it, fusi_connect connects to it, and while it is connected a background
 * timer streams a simulated EEG (band rhythms whose strengths drift over time, noise and blinks) and
 * what the SDK derives from it (band powers, attention, meditation, alpha peak) through the registered
 * callbacks, until fusi_disconnect. It has no Wi-Fi radio: a scan finds no network.
 *
 * Like the device, it can be handled from outside (a run or a test): taken off and put on (contact),
 * unplugged and plugged in (connection), its battery set, and the attention it reports fixed. Its
 * tick interval can be shortened to play the signal faster than real time.
 */
package standin.headband;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import tech.velvivan.fusi.sdk.FirmwareUpdateStatus;
import tech.velvivan.fusi.sdk.bridge.EEGData;
import tech.velvivan.fusi.sdk.bridge.EEGStats;
import tech.velvivan.fusi.sdk.bridge.FusiDeviceInfo;
import tech.velvivan.fusi.sdk.bridge.FusiLibrary;
import tech.velvivan.fusi.sdk.bridge.OnAttentionCallback;
import tech.velvivan.fusi.sdk.bridge.OnBlinkCallback;
import tech.velvivan.fusi.sdk.bridge.OnConnectionChangeCallback;
import tech.velvivan.fusi.sdk.bridge.OnDeviceContactStateCallback;
import tech.velvivan.fusi.sdk.bridge.OnEEGDataCallback;
import tech.velvivan.fusi.sdk.bridge.OnEEGStatsCallback;
import tech.velvivan.fusi.sdk.bridge.OnErrorCallback;
import tech.velvivan.fusi.sdk.bridge.OnFirmwareUpdateStatusCallback;
import tech.velvivan.fusi.sdk.bridge.OnFusiDeviceSearchFinishedCallback;
import tech.velvivan.fusi.sdk.bridge.OnLogCallback;
import tech.velvivan.fusi.sdk.bridge.OnMeditationCallback;
import tech.velvivan.fusi.sdk.bridge.OnOrientationChangeCallback;
import tech.velvivan.fusi.sdk.bridge.OnSignalQualityWarningCallback;
import tech.velvivan.fusi.sdk.bridge.OnSwitchWifiFinishedCallback;
import tech.velvivan.fusi.sdk.bridge.OnWifiScanFinishedCallback;
import tech.velvivan.fusi.sdk.bridge.WifiInfo;

public class StandInHeadband implements FusiLibrary {
    /** The one headband: a locally administered MAC, on this machine. */
    public static final String MAC = "02:00:00:00:00:01";
    public static final String NAME = "Headband";
    public static final String IP = "127.0.0.1";
    static final String FIRMWARE_VERSION = "1.0.0";

    static final int CONNECTING = 0, CONNECTED = 1, CONNECTION_FAILED = 2, DISCONNECTED = 3;
    static final int CONTACTED = 0, NO_CONTACT = 1, CONTACTING = 2;
    static final int UPRIGHT = 1;
    static final int SAMPLE_RATE = 250;
    /** Signal time of one tick, in ms: each tick sends BLOCK samples. */
    static final int TICK_MS = 500;
    /** How soon the headband answers a search. */
    static final int REPLY_MS = 100;
    static final int BLOCK = SAMPLE_RATE * TICK_MS / 1000;
    /** Ticks from first skin contact to a settled signal. */
    static final int SETTLE_TICKS = 4;
    /** A full battery lasts this long while streaming. */
    static final double BATTERY_LIFE_MS = 8 * 3600 * 1000.0;
    static final double PGA = 24;
    /** Band edges in Hz: delta, theta, alpha, low beta, high beta, gamma. */
    static final double[] EDGES = {1, 4, 8, 13, 20, 30, 45};

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "headband-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Long, Device> devices = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private volatile OnLogCallback logCallback;
    private long nextHandle = 1;
    private int stationMode = 1;
    private volatile double battery = 1.0;
    private volatile boolean worn = true;
    private volatile boolean plugged = true;
    private volatile Double attention;
    private volatile int tickMillis = TICK_MS;

    /** One device handle of the library, for the headband at its mac and ip. */
    final class Device {
        final String mac;
        volatile String ip;
        volatile int connectionState = DISCONNECTED;
        volatile int contactState = NO_CONTACT;
        volatile double alphaPeak;
        volatile boolean impedanceTest;
        /** Whether the library reconnects by itself once the headband is back. */
        volatile boolean autoReconnect;
        volatile boolean lost;
        volatile OnConnectionChangeCallback onConnection;
        volatile OnAttentionCallback onAttention;
        volatile OnMeditationCallback onMeditation;
        volatile OnBlinkCallback onBlink;
        // kept as registered: the stand-in raises no device error
        volatile OnErrorCallback onError;
        volatile OnEEGStatsCallback onStats;
        volatile OnEEGDataCallback onEEG;
        volatile OnDeviceContactStateCallback onContact;
        volatile OnOrientationChangeCallback onOrientation;
        volatile OnSignalQualityWarningCallback onNoise;
        ScheduledFuture<?> stream;
        /** Ticks since the electrodes touched the skin. */
        int ticks;
        long sample;
        final double[] window = new double[SAMPLE_RATE];
        /** Typical strength (µV) of each band's rhythm, and how far (log scale) each now drifts from it. */
        final double[] typical = {20, 10, 12, 9, 8, 3};
        final double[] drift = new double[typical.length];
        double alphaHz = 10;

        Device(String mac, String ip) {
            this.mac = mac;
            this.ip = ip;
        }

        void setConnection(int state) {
            connectionState = state;
            OnConnectionChangeCallback callback = onConnection;
            if (callback != null) callback.invoke(mac, state);
            log("connection " + state);
        }

        void setContact(int state) {
            if (contactState == state) return;
            contactState = state;
            OnDeviceContactStateCallback callback = onContact;
            if (callback != null) callback.invoke(mac, state);
        }

        synchronized void connect() {
            if (connectionState == CONNECTED || connectionState == CONNECTING) return;
            setConnection(CONNECTING);
            timer.schedule(() -> {
                synchronized (this) {
                    if (connectionState != CONNECTING) return;
                    if (!plugged || !IP.equals(ip)) {
                        lost = autoReconnect;
                        setConnection(CONNECTION_FAILED);
                        return;
                    }
                    setConnection(CONNECTED);
                    OnOrientationChangeCallback orientation = onOrientation;
                    if (orientation != null) orientation.invoke(mac, UPRIGHT);
                    ticks = 0;
                    stream();
                }
            }, 300, TimeUnit.MILLISECONDS);
        }

        synchronized void stream() {
            if (stream != null) stream.cancel(false);
            stream = timer.scheduleAtFixedRate(this::tick, 0, tickMillis, TimeUnit.MILLISECONDS);
        }

        synchronized void disconnect(int state) {
            if (stream != null) stream.cancel(false);
            stream = null;
            contactState = NO_CONTACT;
            setConnection(state);
        }

        /** One block of EEG, and what is measured from the last second of it. */
        synchronized void tick() {
            if (connectionState != CONNECTED) return;
            ticks = worn ? ticks + 1 : 0;
            setContact(!worn ? NO_CONTACT : ticks < SETTLE_TICKS ? CONTACTING : CONTACTED);
            battery = Math.max(0.01, battery - TICK_MS / BATTERY_LIFE_MS);
            // the wearer's state wanders and returns: each band's strength drifts around its typical value
            for (int b = 0; b < drift.length; b++) drift[b] = 0.95 * drift[b] + 0.15 * random.nextGaussian();
            alphaHz = Math.min(12, Math.max(8.5, alphaHz + random.nextGaussian() * 0.1));
            boolean blink = contactState == CONTACTED && random.nextInt(10) == 0;
            double noise = contactState == CONTACTED ? 3 : 30;
            double[] block = new double[BLOCK];
            double[] hz = {2, 6, alphaHz, 16, 24, 36};
            for (int i = 0; i < BLOCK; i++, sample++) {
                double t = (double) sample / SAMPLE_RATE;
                double v = random.nextGaussian() * noise;
                for (int b = 0; b < hz.length; b++) v += typical[b] * Math.exp(drift[b]) * Math.sin(2 * Math.PI * hz[b] * t);
                // a blink is a slow bump of about 100 µV, 0.2 s wide, in the middle of the block
                if (blink) v += 100 * Math.exp(-Math.pow((i - BLOCK / 2.0) / (0.1 * SAMPLE_RATE), 2));
                block[i] = v;
            }
            System.arraycopy(window, BLOCK, window, 0, SAMPLE_RATE - BLOCK);
            System.arraycopy(block, 0, window, SAMPLE_RATE - BLOCK, BLOCK);

            OnEEGDataCallback eegCallback = onEEG;
            if (eegCallback != null) {
                EEGData.ByReference eeg = new EEGData.ByReference();
                Memory data = new Memory((long) BLOCK * Double.BYTES);
                data.write(0, block, 0, BLOCK);
                eeg.data = data;
                eeg.size = BLOCK;
                eeg.sample_rate = SAMPLE_RATE;
                eeg.pga = PGA;
                eegCallback.invoke(mac, eeg);
            }
            OnBlinkCallback blinkCallback = onBlink;
            if (blink && blinkCallback != null) blinkCallback.invoke(mac);
            // electrodes off the skin pick up the mains hum
            OnSignalQualityWarningCallback noiseCallback = onNoise;
            if (contactState != CONTACTED && noiseCallback != null) noiseCallback.invoke(mac);
            if (contactState != CONTACTED || ticks < SETTLE_TICKS + SAMPLE_RATE / BLOCK) return;

            double[] power = bandPowers(window);
            OnEEGStatsCallback statsCallback = onStats;
            if (statsCallback != null) {
                EEGStats.ByReference stats = new EEGStats.ByReference();
                stats.delta = power[0];
                stats.theta = power[1];
                stats.alpha = power[2];
                stats.lowBeta = power[3];
                stats.highBeta = power[4];
                stats.gamma = power[5];
                statsCallback.invoke(mac, stats);
            }
            double beta = power[3] + power[4];
            OnAttentionCallback attention = onAttention;
            Double fixed = StandInHeadband.this.attention;
            if (attention != null) attention.invoke(mac, fixed != null ? fixed : 100 * beta / (beta + power[1] + power[2]));
            OnMeditationCallback meditation = onMeditation;
            if (meditation != null) meditation.invoke(mac, 100 * power[2] / (power[2] + beta));
        }

        /** Power of each band (µV²), from a DFT of the 1 s window (1 Hz bins); sets the alpha peak. */
        double[] bandPowers(double[] x) {
            double[] power = new double[EDGES.length - 1];
            double peak = 0;
            for (int band = 0; band < power.length; band++) {
                for (int k = (int) EDGES[band]; k < EDGES[band + 1]; k++) {
                    double re = 0, im = 0;
                    for (int n = 0; n < x.length; n++) {
                        double a = 2 * Math.PI * k * n / x.length;
                        re += x[n] * Math.cos(a);
                        im -= x[n] * Math.sin(a);
                    }
                    double p = (re * re + im * im) / ((double) x.length * x.length);
                    power[band] += p;
                    if (band == 2 && p > peak) {
                        peak = p;
                        alphaPeak = k;
                    }
                }
            }
            return power;
        }
    }

    /** Takes the headband off the head: its electrodes lose contact until putOn. */
    public void takeOff() {
        worn = false;
        for (Device d : devices.values()) {
            synchronized (d) {
                d.ticks = 0;
                if (d.connectionState == CONNECTED) d.setContact(NO_CONTACT);
            }
        }
    }

    /** Puts it on again: contact settles over the next ticks, as after connecting. */
    public void putOn() {
        worn = true;
    }

    /** Pulls its power: every connection to it is lost, and nothing finds it until plugIn. */
    public void unplug() {
        plugged = false;
        for (Device d : devices.values()) {
            synchronized (d) {
                if (d.connectionState != CONNECTED && d.connectionState != CONNECTING) continue;
                d.lost = d.autoReconnect;
                d.disconnect(CONNECTION_FAILED);
            }
        }
    }

    /** Powers it again; the connections that were lost come back by themselves. */
    public void plugIn() {
        plugged = true;
        for (Device d : devices.values()) {
            if (d.lost) {
                d.lost = false;
                d.connect();
            }
        }
    }

    /** Fixes the attention it reports (0 to 100) while settled on the skin; null: measured from the EEG again. */
    public void setAttention(Double attention) {
        this.attention = attention;
    }

    /** Sets the battery level, 0 to 1; it drains from there while streaming. */
    public void setBattery(double level) {
        battery = level;
    }

    /**
     * How often, in ms of real time, a tick sends its half second of signal: TICK_MS by default, as the
     * device does; less plays the signal faster than real time.
     */
    public void setTickMillis(int millis) {
        tickMillis = millis;
        for (Device d : devices.values()) {
            synchronized (d) {
                if (d.stream != null) d.stream();
            }
        }
    }

    private void log(String message) {
        OnLogCallback callback = logCallback;
        if (callback != null) callback.invoke("stand-in headband: " + message);
    }

    private Device device(Pointer pointer) {
        return devices.get(Pointer.nativeValue(pointer));
    }

    private Device deviceOf(FusiDeviceInfo info) {
        for (Device d : devices.values()) if (d.mac.equals(info.mac)) return d;
        return null;
    }

    @Override
    public synchronized Pointer fusi_device_create(FusiDeviceInfo.ByValue deviceInfo) {
        long handle = nextHandle++;
        devices.put(handle, new Device(deviceInfo.mac, deviceInfo.ip));
        return new Pointer(handle);
    }

    @Override
    public int fusi_devices_search(OnFusiDeviceSearchFinishedCallback callback, int timeout) {
        timer.schedule(() -> {
            if (!plugged) {
                callback.invoke(null, 0, null);
                return;
            }
            FusiDeviceInfo.ByReference found = new FusiDeviceInfo.ByReference();
            found.mac = MAC;
            found.name = NAME;
            found.ip = IP;
            callback.invoke(found, 1, null);
        }, Math.max(0, plugged ? Math.min(timeout, REPLY_MS) : timeout), TimeUnit.MILLISECONDS);
        return 0;
    }

    @Override
    public void set_log_callback(OnLogCallback callback) {
        logCallback = callback;
    }

    @Override
    public void set_ip(Pointer device, String ip) {
        device(device).ip = ip;
    }

    @Override
    public void fusi_connect(Pointer device, OnConnectionChangeCallback callback, int autoReconnect) {
        Device d = device(device);
        d.onConnection = callback;
        d.autoReconnect = autoReconnect != 0;
        d.connect();
    }

    @Override
    public int fusi_disconnect(Pointer device) {
        Device d = device(device);
        if (d == null) return -1;
        d.lost = false;
        d.disconnect(DISCONNECTED);
        return 0;
    }

    @Override
    public double get_alpha_peak(Pointer device) {
        return device(device).alphaPeak;
    }

    @Override
    public double get_battery_level(Pointer device) {
        return battery;
    }

    @Override
    public int get_device_contact_state(Pointer device) {
        return device(device).contactState;
    }

    @Override
    public synchronized int get_device_mode(Pointer device) {
        return stationMode;
    }

    @Override
    public int get_device_orientation(Pointer device) {
        return UPRIGHT;
    }

    @Override
    public String get_firmware_info(Pointer device) {
        return NAME + " (stand-in), firmware " + FIRMWARE_VERSION;
    }

    @Override
    public String get_firmware_version(Pointer device) {
        return FIRMWARE_VERSION;
    }

    @Override
    public int is_charging(Pointer device) {
        return 0;
    }

    @Override
    public int is_impedance_test_enabled(Pointer device) {
        return device(device).impedanceTest ? 1 : 0;
    }

    @Override
    public void set_impedance_test_enabled(Pointer device, int enabled) {
        device(device).impedanceTest = enabled != 0;
    }

    @Override
    public void fusi_set_forehead_led_color(Pointer device, int color) {
        // the stand-in has no LED to light
    }

    /** Goes through the update stages; a battery under 20 % refuses the update. */
    @Override
    public int fusi_update_firmware(Pointer device, Pointer data, int length, OnFirmwareUpdateStatusCallback callback) {
        Device d = device(device);
        if (length <= 0) return FirmwareUpdateStatus.ERROR_OTA_PARAM;
        timer.execute(() -> {
            if (get_battery_level(device) < 0.2) {
                callback.invoke(d.mac, FirmwareUpdateStatus.ERROR_BATTERY_LOW, 0);
                return;
            }
            callback.invoke(d.mac, FirmwareUpdateStatus.OTA_BEGIN, 0);
            callback.invoke(d.mac, FirmwareUpdateStatus.OTA_PREPARING, 0);
            callback.invoke(d.mac, FirmwareUpdateStatus.OTA_CHECKING_FIRMWARE_INFO, 0);
            for (int sent = 0; sent < length; sent = Math.min(length, sent + 4096)) {
                callback.invoke(d.mac, FirmwareUpdateStatus.OTA_TRANSMITTING_FIRMWARE_DATA, (int) (100L * sent / length));
            }
            callback.invoke(d.mac, FirmwareUpdateStatus.OTA_COMPLETE, 100);
        });
        return 0;
    }

    @Override
    public void set_attention_callback(Pointer device, OnAttentionCallback callback) {
        device(device).onAttention = callback;
    }

    @Override
    public void set_blink_callback(Pointer device, OnBlinkCallback callback) {
        device(device).onBlink = callback;
    }

    @Override
    public void set_meditation_callback(Pointer device, OnMeditationCallback callback) {
        device(device).onMeditation = callback;
    }

    @Override
    public void set_error_callback(Pointer device, OnErrorCallback callback) {
        device(device).onError = callback;
    }

    @Override
    public void set_eeg_stats_callback(Pointer device, OnEEGStatsCallback callback) {
        device(device).onStats = callback;
    }

    @Override
    public void set_eeg_data_callback(Pointer device, OnEEGDataCallback callback) {
        device(device).onEEG = callback;
    }

    @Override
    public void set_device_connection_callback(Pointer device, OnConnectionChangeCallback callback) {
        device(device).onConnection = callback;
    }

    @Override
    public void set_device_contact_state_callback(Pointer device, OnDeviceContactStateCallback callback) {
        device(device).onContact = callback;
    }

    @Override
    public void set_device_orientation_callback(Pointer device, OnOrientationChangeCallback callback) {
        device(device).onOrientation = callback;
    }

    @Override
    public void set_powerband_noise_callback(Pointer device, OnSignalQualityWarningCallback callback) {
        device(device).onNoise = callback;
    }

    /** 0 when the headband answers at the given ip. */
    @Override
    public int fusi_check_wifi_connectivity(FusiDeviceInfo.ByValue deviceInfo) {
        return plugged && IP.equals(deviceInfo.ip) ? 0 : -1;
    }

    /** A restart drops the connection; the headband is back after a second. */
    @Override
    public int fusi_restart(FusiDeviceInfo.ByValue deviceInfo) {
        Device d = deviceOf(deviceInfo);
        if (d != null && d.connectionState == CONNECTED) {
            d.disconnect(CONNECTION_FAILED);
            timer.schedule(d::connect, 1, TimeUnit.SECONDS);
        }
        return 0;
    }

    @Override
    public synchronized int fusi_set_station_mode(FusiDeviceInfo.ByValue deviceInfo, int mode) {
        stationMode = mode;
        return 0;
    }

    /** The stand-in has no Wi-Fi radio, so a scan finds no network. */
    @Override
    public int fusi_scan_wifi(FusiDeviceInfo.ByValue deviceInfo, OnWifiScanFinishedCallback callback) {
        timer.schedule(() -> callback.invoke(null, 0, null), 1, TimeUnit.SECONDS);
        return 0;
    }

    /** No network is in range (see fusi_scan_wifi), so a switch fails. */
    @Override
    public int fusi_switch_wifi(FusiDeviceInfo.ByValue deviceInfo, WifiInfo.ByValue wifi, OnSwitchWifiFinishedCallback callback) {
        timer.schedule(() -> callback.invoke(-1), 1, TimeUnit.SECONDS);
        return 0;
    }
}
