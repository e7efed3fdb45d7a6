/*
 * Describes a headband as its current status and battery level plus RxJava Observable streams for
 * status changes, errors, attention, blinks, EEG, brain waves and firmware updates.
 */
package tech.velvivan.fusi.sdk.ktx

import io.reactivex.Observable
import tech.velvivan.fusi.sdk.BrainWave
import tech.velvivan.fusi.sdk.EEG
import tech.velvivan.fusi.sdk.FirmwareUpdateStatus
import tech.velvivan.fusi.sdk.FusiHeadband
import tech.velvivan.fusi.sdk.FusiHeadbandError

interface IHeadband {
    val fusiHeadband: FusiHeadband
    val state: HeadbandStatus
    val batteryLevel: Float
    fun onStateChange(): Observable<HeadbandStatus>
    fun onError(): Observable<FusiHeadbandError>
    fun onAttention(): Observable<Double>
    fun onBlink(): Observable<Any>
    fun onMeditation(): Observable<Double>
    fun onOrientationChange(): Observable<HeadbandOrientation>
    fun onEEGData(): Observable<EEG>
    fun onBrainWave(): Observable<BrainWave>
    /**
     * Streams status while updating firmware with the given bytes.
     */
    fun updateFirmware(data: ByteArray): Observable<FirmwareUpdateStatus>

    companion object {
        fun create(mac: String, name: String, ip: String): IHeadband {
            // Wraps the SDK's FusiHeadband, built from these three identifiers, in the Headband
            // implementation.
            return Headband(FusiHeadband.createFusiHeadband(mac, name, ip))
        }
    }
}
