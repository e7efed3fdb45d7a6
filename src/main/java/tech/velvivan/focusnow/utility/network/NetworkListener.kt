/*
 * Registers one broadcast receiver on the application context for connectivity and Wi-Fi state
 * actions, and hands each received intent unchanged to the listener. A lifecycle observer
 * unregisters the receiver on destroy and then removes itself, so each instance registers and
 * unregisters at most once.
 */
package tech.velvivan.focusnow.utility.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * Tells [listener] of each connectivity or wifi state broadcast while [lifecycle] is alive; the
 * receiver is registered at once and unregistered when the lifecycle is destroyed.
 */
class NetworkListener(context: Context, lifecycle: Lifecycle, private val listener: Listener) {

    interface Listener {
        fun onNetworkChanged(intent: Intent)
    }

    private val appContext = context.applicationContext

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            listener.onNetworkChanged(intent)
        }
    }

    init {
        // A lifecycle that is already destroyed will not send ON_DESTROY again. In that case
        // nothing is registered, and the listener never hears anything.
        if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
            val filter = IntentFilter().apply {
                @Suppress("DEPRECATION")
                addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            }
            appContext.registerReceiver(receiver, filter)
            lifecycle.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    // Unregisters on the same application context that registered the receiver, as
                    // the registration requires.
                    appContext.unregisterReceiver(receiver)
                    lifecycle.removeObserver(this)
                }
            })
        }
    }
}
