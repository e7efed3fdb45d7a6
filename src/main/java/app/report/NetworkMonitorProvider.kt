/*
 * Lazily creates one shared NetworkMonitor, choosing the capability-filtered API 23 variant on M
 * and later. init must run before the first getInstance, or the application!! dereference throws.
 */
package app.report

import android.app.Application
import android.os.Build

class NetworkMonitorProvider {

    companion object {

        private var application: Application? = null

        private var networkMonitor: NetworkMonitor? = null

        fun init(context: Application) {
            application = context
        }

        fun getInstance(): NetworkMonitor? {
            if (networkMonitor == null) {
                networkMonitor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkMonitorApi23(application!!)
                } else {
                    NetworkMonitorApi21(application!!)
                }
            }
            return networkMonitor
        }

    }

}
