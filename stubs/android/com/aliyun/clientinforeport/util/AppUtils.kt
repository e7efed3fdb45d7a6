package com.aliyun.clientinforeport.util

import android.content.Context

/**
 * Stand-in for the Aliyun client-info reporter's AppUtils (a vendor download, not served here):
 * the app's version name, read from the package manager.
 */
object AppUtils {
    @JvmStatic
    fun getAppVersion(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
