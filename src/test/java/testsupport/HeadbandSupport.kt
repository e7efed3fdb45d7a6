package testsupport

import app.headband.HeadbandManager
import app.headband.isContacted
import standin.headband.StandInHeadband
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.fusi.sdk.bridge.FusiLibrary

/** The stand-in headband that the SDK talks to on this machine: take it off, unplug it, fix its attention. */
val standInHeadband: StandInHeadband get() = FusiLibrary.INSTANCE as StandInHeadband

/**
 * Connects the headband as sign-in does (FocusApp.startFusiService) for the signed-in user, and waits
 * until it is worn, settled and streaming attention through HeadbandManager. [attention] fixes the
 * attention it streams (null: measured from its EEG). Each tick sends half a second of signal;
 * [tickMillis] 50 plays it ten times faster than real time (attention 20 times a second), 500 is
 * the device's own rate. Call releaseHeadband() in @After.
 */
fun connectHeadband(attention: Double? = null, tickMillis: Int = 50) {
    releaseHeadband()
    standInHeadband.setAttention(attention)
    standInHeadband.setTickMillis(tickMillis)
    FocusApp.instance.startFusiService()
    var heard = false
    val listening = HeadbandManager.attentionFlow.subscribe { heard = true }
    waitUntil { heard && HeadbandManager.isContacted }
    listening.dispose()
}

/**
 * Drops the connection as the app's services stop, and puts the stand-in back as it starts: worn,
 * plugged in, charged, measured attention at the device's rate.
 */
fun releaseHeadband() {
    HeadbandManager.disconnect()
    standInHeadband.apply {
        putOn()
        plugIn()
        setAttention(null)
        setBattery(1.0)
        setTickMillis(500)
    }
    waitUntil { true }
}
