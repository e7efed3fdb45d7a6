/*
 * Exposes a FusiHeadband's callbacks as RxJava Observables. Each data stream pairs a listener
 * binder with a lazily built SubjectHelper. Connection and contact callbacks recompute the status
 * and push it through a subject only when it changes. Every stream passes through checkAvailable,
 * which swaps in an error when the device's address is absent from FusiDevicePointerMap.
 */
package tech.velvivan.fusi.sdk.ktx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import tech.velvivan.fusi.sdk.BrainWave
import tech.velvivan.fusi.sdk.EEG
import tech.velvivan.fusi.sdk.FirmwareUpdateStatus
import tech.velvivan.fusi.sdk.FusiHeadband
import tech.velvivan.fusi.sdk.FusiHeadbandError
import tech.velvivan.fusi.sdk.OnFirmwareUpdateListener
import tech.velvivan.fusi.sdk.bridge.FusiDevicePointerMap

internal class Headband(private val headband: FusiHeadband) : IHeadband {
  /**
   * Hot subject: subscribers get only changes emitted after they subscribe, not the current
   * status.
   */
  private val stateSubject = PublishSubject.create<HeadbandStatus>()
  /**
   * Seeded from the status at construction; the setter emits only when the value differs, so
   * repeated identical callbacks emit once.
   */
  private var lastState: HeadbandStatus = state
    set(value) {
      if (field != value) {
        field = value
        stateSubject.onNext(field)
      }
    }

  override val state: HeadbandStatus get() = fusiHeadband.toState()

  override val fusiHeadband: FusiHeadband get() = headband

  /**
   * A null battery level reads as 0f.
   */
  override val batteryLevel: Float get() = fusiHeadband.batteryLevel?.toFloat() ?: 0f

  /**
   * Each helper is built with its binder on the first call to the matching on... method, then
   * reused.
   */
  private val eegDataSubject by lazy {
    SubjectHelper(EegListenerBinder(this))
  }
  private val attentionSubject by lazy {
    SubjectHelper(AttentionListenerBinder(this))
  }
  private val brainWaveSubject by lazy {
    SubjectHelper(BrainWaveListenerBinder(this))
  }
  private val orientationSubject by lazy {
    SubjectHelper(OrientationListenerBinder(this))
  }
  private val errorSubject by lazy {
    SubjectHelper(ErrorListenerBinder(this))
  }
  private val blinkSubject by lazy {
    SubjectHelper(BlinkListenerBinder(this))
  }
  private val meditationSubject by lazy {
    SubjectHelper(MeditationListenerBinder(this))
  }

  override fun onAttention(): Observable<Double> = attentionSubject.observe().checkAvailable()

  override fun onBlink(): Observable<Any> = blinkSubject.observe().checkAvailable()

  override fun onBrainWave(): Observable<BrainWave> = brainWaveSubject.observe().checkAvailable()

  override fun onEEGData(): Observable<EEG> = eegDataSubject.observe().checkAvailable()

  override fun onError(): Observable<FusiHeadbandError> = errorSubject.observe().checkAvailable()

  override fun onMeditation(): Observable<Double> = meditationSubject.observe().checkAvailable()

  override fun onOrientationChange(): Observable<HeadbandOrientation> =
    orientationSubject.observe().checkAvailable()

  /**
   * The listeners are set on every call, even when the guard returns an error.
   */
  override fun onStateChange(): Observable<HeadbandStatus> {
    observeState()
    return stateSubject.checkAvailable()
  }

  /**
   * Cold: each subscription starts its own update. The stream completes after the OTA_COMPLETE
   * status is emitted, and a device error terminates it.
   */
  override fun updateFirmware(data: ByteArray): Observable<FirmwareUpdateStatus> {
    return Observable.create { emitter ->
      headband.updateFirmware(data, object : OnFirmwareUpdateListener {
        override fun onUpdate(status: FirmwareUpdateStatus) {
          emitter.onNext(status)
          if (status.stage == FirmwareUpdateStatus.OTA_COMPLETE) {
            emitter.onComplete()
          }
        }

        override fun onError(error: FusiHeadbandError) {
          emitter.onError(error)
        }
      })
    }
  }

  // Maps the raw connection and contact state codes to a headband status.
  private fun FusiHeadband.toState(): HeadbandStatus {
    // Connection codes are checked before contact codes: connectionState 1 with deviceContactState
    // 2 gives CONTACTING, but connectionState 2 gives DISCONNECTED whatever the contact.
    return when {
      connectionState == 0 -> HeadbandStatus.CONNECTING
      connectionState == 3 || connectionState == 2 -> HeadbandStatus.DISCONNECTED
      deviceContactState == 1 -> HeadbandStatus.NO_CONTACT
      deviceContactState == 2 -> HeadbandStatus.CONTACTING
      else -> HeadbandStatus.CONTACTED
    }
  }

  private fun observeState() {
    headband.setOnConnectionChangeListener {
      lastState = state
    }
    headband.setOnContactStateChangeListener {
      lastState = state
    }
  }

  // Emits an error instead of data when the device has not been connected yet.
  private fun <T> Observable<T>.checkAvailable(): Observable<T> = if (!FusiDevicePointerMap.has(headband.mac)) {
    Observable.error(IllegalStateException("Calling before connect"))
  } else {
    this
  }
}
