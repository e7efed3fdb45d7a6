/*
 * Gathers device identity and platform details: a MAC-based device id, a locale tag, an Android
 * id, manufacturer and model, EMUI detection and the battery-optimization exemption. getDeviceId
 * tries four MAC readers in a fixed order and passes each result through isAcceptableMac with the
 * caller's exclusions. A reader that finds nothing returns the placeholder "02:00:00:00:00:00",
 * which isAcceptableMac always rejects, so control moves on to the next reader. When none yields
 * an acceptable value the id is an empty string.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.annotation.RequiresApi
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import tech.velvivan.focusnow.FocusApp

object DeviceUtil {

    private val TAG = "DeviceUtil"

    /**
     * 获取自己IP的方法 因为不能用器WifiManager.getConnectionInfo().getIpAddress()方法着不用申请permission。
     */
    private fun getLocalInetAddress(): InetAddress? {
        try {
            // 列举
            val en_netInterface = NetworkInterface
                .getNetworkInterfaces()
            while (en_netInterface.hasMoreElements()) {// 是否还有元素
                val ni = en_netInterface.nextElement()// 得到下一个元素
                if (!ni.isUp) {
                    continue
                }
                val en_ip = ni.inetAddresses// 得到一个ip地址的列举
                while (en_ip.hasMoreElements()) {
                    val ip = en_ip.nextElement()
                    if (ip.isLoopbackAddress) {
                        continue
                    }

                    // IPv6 host strings always contain colons, so this keeps only an IPv4 address
                    // from an up, non-loopback interface; an enumeration failure gives null.
                    if (ip.hostAddress.indexOf(':') < 0) {
                        return ip
                    }

                }
            }

        } catch (e: SocketException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * try to get mac by getting wifi interface.
     */
    private fun getWifiMacFromShell(): String {
        var result: String?
        val getInterface = ShellUtils.execute(arrayOf("getprop wifi.interface"), false)
        // A result of 0 is taken as success; the first command's output names the interface used
        // in the sysfs path read next.
        if (getInterface.result == 0) {
            val interfaceName = getInterface.successMsg
            if (interfaceName != null) {
                val getMac = ShellUtils.execute(arrayOf("cat /sys/class/net/$interfaceName/address"), false)
                if (getMac.result == 0) {
                    result = getMac.successMsg
                    if (result != null && result.isNotEmpty()) {
                        return result
                    }
                }
            }
        }
        return "02:00:00:00:00:00"
    }

    /**
     * try to get mac from NetworkInterface.
     */
    private fun getMacFromInetAddress(): String {
        var result: String
        try {
            val ip = getLocalInetAddress()
            if (ip != null) {
                // Looks up the interface that owns the local IPv4 address and formats its hardware
                // address.
                val i = NetworkInterface.getByInetAddress(ip)
                if (i != null) {
                    val hexBytes = i.hardwareAddress
                    if (hexBytes != null && hexBytes.isNotEmpty()) {
                        val strBuilder = StringBuilder()
                        for (b in hexBytes) {
                            // Each byte becomes two lowercase hex digits and a colon, negative
                            // bytes included, so 0x0A and 0xFF give "0a:ff:", and the substring
                            // drops the trailing colon.
                            strBuilder.append(String.format("%02x:", b))
                        }
                        result = strBuilder.substring(0, strBuilder.length - 1)
                        return result
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "02:00:00:00:00:00"
    }

    /**
     * try to get mac in 'wlan0'.
     */
    private fun getWlanMac(): String {
        var result: String
        try {
            val interfaceEnumeration = NetworkInterface.getNetworkInterfaces()
            while (interfaceEnumeration.hasMoreElements()) {
                val networkInterface = interfaceEnumeration
                    .nextElement()
                // Only an interface named wlan0, in any letter case, is read; one without a
                // hardware address is skipped and the scan goes on.
                if (networkInterface?.getName().equals("wlan0", ignoreCase = true)) {
                    val hexBytes = networkInterface.hardwareAddress
                    if (hexBytes == null || hexBytes.isEmpty()) {
                        continue
                    }
                    val strBuilder = StringBuilder()
                    for (b in hexBytes) {
                        strBuilder.append(String.format("%02x:", b))
                    }
                    result = strBuilder.substring(0, strBuilder.length - 1)
                    return result
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "02:00:00:00:00:00"
    }

    /**
     * try to get mac from WifiInfo.
     */
    @SuppressLint("HardwareIds", "MissingPermission")
    private fun getWifiInfoMac(): String {
        var result: String
        try {
            val application: Context = FocusApp.getAppContext()
            // A missing WifiManager or connection info falls through to the placeholder.
            val wifiManager = application.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val wifiInfo = wifiManager?.connectionInfo
            if (wifiInfo != null) {
                result = wifiInfo.macAddress
                return result
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "02:00:00:00:00:00"
    }

    /**
     * When excepts are given and mac is non-empty, any exact match rejects it. Otherwise only the
     * placeholder is rejected. With excepts given, the placeholder is rejected as well.
     */
    private fun isAcceptableMac(mac: String?, vararg excepts: String): Boolean {
        // A null or empty mac is compared only with the placeholder, so it is accepted.
        if (TextUtils.isEmpty(mac) || excepts.isEmpty()) {
            return "02:00:00:00:00:00" != mac
        } else {
            // With excepts ("aa:bb"), a mac of "aa:bb" returns false, while "cc:dd" returns true.
            excepts.forEach {
                if (mac == it) return false
            }
            return "02:00:00:00:00:00" != mac
        }
    }

    fun getLocaleTag(context: Context): String {
        val locale = context.resources.configuration.locale
        // Country comes first: language en with country US gives "US_en", and an empty country
        // gives "_en".
        return locale.country + "_" + locale.language
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        var android_id = ""
        try {
            // The result is the settings value with Build.SERIAL appended; any exception leaves
            // the empty string.
            android_id = Settings.System.getString(context.contentResolver, Settings.System.ANDROID_ID) + Build.SERIAL
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return android_id
    }

    /**
     * Returns the device id, or "-" if reading it fails.
     */
    fun getDeviceIdOrDefault() = try {
        getDeviceId()
    } catch (e: Exception) {
        "-"
    }

    /**
     * get distinct device identification.
     *
     * There are several approaches to get mac info from Android platform;
     * they are tried one after another until an acceptable mac is found.
     *
     * @param excepts optional, all the mac you want to except.
     * @return the mac of this device or an empty string if can't get a right one.
     */
    fun getDeviceId(vararg excepts: String): String {
        // The wlan0 reader goes first, then the interface holding the local IPv4 address, then
        // WifiInfo, then the shell; the first value passing the exclusions wins.
        val mac = getWlanMac()
        if (isAcceptableMac(mac, *excepts)) {
            return mac
        }
        val mac2 = getMacFromInetAddress()
        if (isAcceptableMac(mac2, *excepts)) {
            return mac2
        }
        val mac3 = getWifiInfoMac()
        if (isAcceptableMac(mac3, *excepts)) {
            return mac3
        }
        val mac4 = getWifiMacFromShell()
        if (isAcceptableMac(mac4, *excepts)) {
            return mac4
        }
        return ""
    }

    fun getManufacturer() = Build.MANUFACTURER

    /**
     * Trims spaces and control characters at both ends, then removes all remaining whitespace, so
     * " AB 12 " becomes "AB12"; a null model gives an empty string.
     */
    fun getTrimmedModel() = Build.MODEL?.trim { it <= ' ' }?.replace(Regex("\\s*"), "") ?: ""

    /**
     * This method is used to check if app is whitelisted from doze and app standby.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun Activity.isIgnoringBatteryOptimizations2(): Boolean {
        val powerManager: PowerManager = application.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * This method is used to add app to Battery whitelist
     */
    fun Activity.requestIgnoreBatteryOptimizations() {
        // The version check guards the M-only call and intent action; below M nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Opens the system request only when the app is not yet exempt; any exception,
                // such as from startActivity, is printed and swallowed.
                if (!this.isIgnoringBatteryOptimizations2()) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    fun isEmui(): Boolean {
        // Reads the ro.build.version.emui property through SystemProperties.get(String) by
        // reflection; a non-empty value means true.
        val clz = "android.os.SystemProperties"
        val mtd = "get"
        //new 一个Class数组，在数组内指定method里面参数的类型。因为反射调用，需要通过参数类型指定具体的方法。
        val parTypes = arrayOf<Class<*>>(String::class.java)
        //传递的参数
        val pars = arrayOf<Any>("ro.build.version.emui")
        try {
            //先通过反射拿到类
            val cls = Class.forName(clz)
            //在获得了类之后获得类中具体的方法
            val method = cls.getDeclaredMethod(mtd, *parTypes)
            //通过实例化好了的Method传入真正的参数执行已经获取的类中的方法
            val version = method.invoke(cls, *pars) as String
            Log.d(TAG, "get EMUI version is:$version")
            if (!TextUtils.isEmpty(version)) {
                return true
            }
        } catch (e: ClassNotFoundException) {
            Log.e(TAG, " getEmuiVersion wrong, ClassNotFoundException")
        } catch (e: LinkageError) {
            Log.e(TAG, " getEmuiVersion wrong, LinkageError")
        } catch (e: NoSuchMethodException) {
            Log.e(TAG, " getEmuiVersion wrong, NoSuchMethodException")
        } catch (e: NullPointerException) {
            Log.e(TAG, " getEmuiVersion wrong, NullPointerException")
        } catch (e: Exception) {
            Log.e(TAG, " getEmuiVersion wrong")
        }
        // Every failure path, an empty value included, ends here with false.
        return false

    }
}
