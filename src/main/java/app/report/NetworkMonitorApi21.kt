/*
 * Watches connectivity on API 21 and later by registering a ConnectivityManager callback and
 * turning its events into a Boolean stream. startMonitoring creates an Observable whose
 * subscription registers the callback. It keeps only the last value in each 200 ms window and
 * delivers it on the main thread to the stored callback. stopMonitoring disposes that
 * subscription, drops the listener and unregisters from the system. setCallback can come before or
 * after start, since onNext reads the field at delivery time.
 */
package app.report

import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NetworkMonitorApi21(context: Application) : NetworkMonitor {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private var callback: (isConnected: Boolean) -> Unit = {}

    private var disposable: Disposable? = null

    private fun registerNetworkCallback(emitter: ObservableEmitter<Boolean>) {
        // Registration happens once per stop cycle; while networkCallback is set, a new emitter is
        // not wired to any system callback.
        if (networkCallback == null) {
            networkCallback = object : ConnectivityManager.NetworkCallback() {

                override fun onAvailable(network: Network?) {
                    emitter.onNext(true)
                }

                override fun onLost(network: Network?) {
                    emitter.onNext(false)
                }

                override fun onUnavailable() {
                    emitter.onNext(false)
                }
            }
            // No capabilities are added to this request, unlike in the API 23 variant.
            val request = NetworkRequest.Builder().build()
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
        }
    }

    override fun startMonitoring() {
        // With throttleLast, a false then true within one 200 ms window reaches the listener once,
        // as true.
        Observable
            .create<Boolean> { registerNetworkCallback(it) }
            .throttleLast(200, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Boolean> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {

                }

                override fun onComplete() {

                }

                override fun onNext(isConnected: Boolean) {
                    callback.invoke(isConnected)
                }

            })
    }

    override fun stopMonitoring() {
        disposable?.dispose()
        // The listener is reset to a no-op, so setCallback must be called again before the next
        // start.
        callback = {}
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback!!)
            // Clearing the field lets the next startMonitoring register a fresh callback bound to
            // its new emitter.
            networkCallback = null
        }
    }

    override fun setCallback(callback: (isConnected: Boolean) -> Unit) {
        this.callback = callback
    }

}
