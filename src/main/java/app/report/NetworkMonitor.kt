/*
 * Contract for start/stop network watching that reports connectivity as Boolean.
 */
package app.report

interface NetworkMonitor {
    fun startMonitoring()
    fun stopMonitoring()
    fun setCallback(callback: (Boolean) -> Unit)
}
