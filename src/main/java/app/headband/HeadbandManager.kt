package app.headband

import app.android.ui.addTo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import tech.velvivan.fusi.sdk.BrainWave
import tech.velvivan.fusi.sdk.EEG
import tech.velvivan.fusi.sdk.FirmwareUpdateStatus
import tech.velvivan.fusi.sdk.FusiHeadband
import tech.velvivan.fusi.sdk.FusiHeadbandError
import tech.velvivan.fusi.sdk.FusiSDK
import tech.velvivan.fusi.sdk.ktx.HeadbandOrientation
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus
import tech.velvivan.fusi.sdk.ktx.IHeadband
import tech.velvivan.fusi.sdk.ktx.isLowPower
import timber.log.Timber
import java.util.concurrent.TimeUnit

object HeadbandManager: CoroutineScope by MainScope() {
  val instance get() = this
  private val disposables = CompositeDisposable()
  private val statusSubject = PublishSubject.create<HeadbandStatus>()
  private val attentionSubject = PublishSubject.create<Double>()
  private val brainWaveSubject = PublishSubject.create<BrainWave>()
  private val anySubject = PublishSubject.create<Any>()
  private val eegSubject = PublishSubject.create<EEG>()
  private val errorSubject = PublishSubject.create<FusiHeadbandError>()
  private val signalQualitySubject = PublishSubject.create<Double>()
  private val orientationSubject = PublishSubject.create<HeadbandOrientation>()
  /** The headband that the last search found, or null before one is found. */
  private var headband: IHeadband? = null

  /**
   * The found headband's SDK object; before a search has found one, an object without ids, which
   * only keeps the listeners set on it.
   */
  fun createHeadband(): FusiHeadband = headband?.fusiHeadband ?: FusiHeadband.createFusiHeadband("", "", "")

  /** The serial of the found headband (its MAC), empty before one is found. */
  val serialNumber: String get() = headband?.fusiHeadband?.mac ?: ""

  /**
   * Searches the network for the headband (FusiSDK), connects to the first one found and feeds its
   * streams into the flows below. The server hears the hardware state: INIT when found, CONFIGURED
   * once connected.
   */
  fun connect() {
    FusiSDK.searchHeadbands({ found -> found.firstOrNull()?.let(::bind) }, errorSubject::onNext)
  }

  private fun bind(found: FusiHeadband) {
    disposables.clear()
    // connect first: the streams need the device that it creates
    found.connect(null)
    val band = IHeadband.create(found.mac, found.name, found.ip)
    headband = band
    updateState(if (band.state.isAboveNoContact) stateConfigured else stateInit)
    band.onStateChange().doOnNext { if (it.isAboveNoContact) updateState(stateConfigured) }.into(statusSubject)
    band.onAttention().into(attentionSubject)
    band.onBrainWave().into(brainWaveSubject)
    band.onBlink().into(anySubject)
    band.onEEGData().into(eegSubject)
    band.onError().into(errorSubject)
    band.onMeditation().into(signalQualitySubject)
    band.onOrientationChange().into(orientationSubject)
  }

  private fun <T> Observable<T>.into(subject: PublishSubject<T>) =
    subscribe(subject::onNext) { Timber.e(it, "headband") }.addTo(disposables)

  /** Drops the connection (the app's services stop); connect() finds the headband again. */
  fun disconnect() {
    headband?.fusiHeadband?.takeIf { it.connectionState != 3 }?.disconnect()
  }

  /** The headband's state, from its connection and contact; DISCONNECTED before one is found. */
  val connectedStatus: HeadbandStatus get() = headband?.state ?: HeadbandStatus.DISCONNECTED

  /**
   * Whether the headband's battery is low (under 20 %): every reader shows the low-power hint for
   * it.
   */
  val isStreaming: Boolean get() = headband?.isLowPower == true

  /**
   * clear disposes current subscriptions but leaves the container usable.
   */
  fun disposeAll() = disposables.clear()
  fun updateFirmware(data: ByteArray): Observable<FirmwareUpdateStatus> {
    return headband?.updateFirmware(data) ?: Observable.empty()
  }

  /**
   * Turns each reading into a linear ramp from the current value to the new one over 25 ticks of
   * 40 ms, about one second. Example: from 20 to 70 the step is 2.0.
   */
  fun smoothAttention(lastAttention: Double = 0.0): Observable<Double> {
    var disposable: Disposable? = null
    // Captured once per call, so all subscribers to the returned Observable share this value.
    var last = lastAttention
    // A new reading cancels the running ramp, and the next ramp starts where the previous one
    // stopped, so output does not jump.
    return attentionFlow.flatMap { attention ->
      val avg = last
      disposable?.dispose()
      var count = 0 // 25 steps of 40 ms
      // Ticks arrive on the main thread; count restarts for every reading.
      Observable.interval(40, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { disposable = it }.map {
        if (count < 25) {
          last += (attention - avg) / 25
          count++
        }
        else disposable?.dispose()
        last
      }
    }
  }


  /**
   * Subjects are exposed as plain Observables so callers cannot push values; PublishSubject does
   * not replay, so late subscribers miss earlier items. They outlive each connection, so a
   * subscriber keeps receiving after the headband is found again. signalFlow carries the blinks,
   * signalQualityFlow the meditation values.
   */
  val attentionFlow: Observable<Double> get() = attentionSubject
  val brainWaveFlow: Observable<BrainWave> get() = brainWaveSubject
  val eegFlow: Observable<EEG> get() = eegSubject
  val signalFlow: Observable<Any> get() = anySubject
  val errorFlow: Observable<FusiHeadbandError> get() = errorSubject
  val signalQualityFlow: Observable<Double> get() = signalQualitySubject
  val orientationFlow: Observable<HeadbandOrientation> get() = orientationSubject
  val statusFlow: Observable<HeadbandStatus> get() = statusSubject

  /** The battery level, 0 to 1 (0 before a headband is found); the low-power hint shows it. */
  val smoothingFactor: Float get() = headband?.batteryLevel ?: 0f
}
