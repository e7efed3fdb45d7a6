package app.headband

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import tech.velvivan.focusnow.train.model.EEG
import tech.velvivan.fusi.sdk.BrainWave
import tech.velvivan.fusi.sdk.FirmwareUpdateStatus
import tech.velvivan.fusi.sdk.FusiHeadband
import tech.velvivan.fusi.sdk.FusiHeadbandError
import tech.velvivan.fusi.sdk.ktx.HeadbandOrientation
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus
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

  fun createHeadband(): FusiHeadband {
    val fusiHeadband = FusiHeadband.createFusiHeadband("", "", "")
    return fusiHeadband
  }

  /**
   * These getters always return CONTACTED and false.
   */
  val connectedStatus: HeadbandStatus get() = HeadbandStatus.CONTACTED
  val isStreaming: Boolean get() = false

  /**
   * clear disposes current subscriptions but leaves the container usable.
   */
  fun disposeAll() = disposables.clear()
  fun updateFirmware(data: ByteArray): Observable<FirmwareUpdateStatus> {
    return Observable.empty()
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
   * not replay, so late subscribers miss earlier items.
   */
  val attentionFlow: Observable<Double> get() = attentionSubject
  val brainWaveFlow: Observable<BrainWave> get() = brainWaveSubject
  val eegFlow: Observable<EEG> get() = eegSubject
  val signalFlow: Observable<Any> get() = anySubject
  val errorFlow: Observable<FusiHeadbandError> get() = errorSubject
  val signalQualityFlow: Observable<Double> get() = signalQualitySubject
  val orientationFlow: Observable<HeadbandOrientation> get() = orientationSubject
  val statusFlow: Observable<HeadbandStatus> get() = statusSubject

  val smoothingFactor: Float get() = 0.5f
}
