/*
 * Batches raw EEG samples from the headband into groups of 240 and uploads some batches as an
 * EEGReport with loss and noise rates. Recording time is summed across stop and start, so each
 * batch carries the active duration since the previous batch. After one successful upload the
 * reporter stops, and later start calls do nothing. Under mocked attention, start returns at once.
 */
package app.focus.attention

import android.annotation.SuppressLint
import app.ServerConfig
import app.android.ui.RxUtils
import app.android.ui.addTo
import app.common2.AppConfig
import app.headband.HeadbandManager
import app.network.api.EegReportApi
import app.network.client.ApiClientHolder
import io.reactivex.disposables.CompositeDisposable
import app.log.LogUtil
import tech.velvivan.focusnow.data.entity.EEGReport
import kotlin.random.Random

class EegReporter(private val tag: String) {
    /*some variables used to track EEG record recordStartTime and duration*/
    private var recording = false
    private var recorded = false
    private var noiseCount = 0
    private var startTime: Long = 0
    private var duration: Long = 0
    /**
     * duration holds the time from finished segments; startDuration marks when the current segment
     * began.
     */
    private var startDuration: Long = 0

    fun start() {
        if (AppConfig.shouldMockAttention()) {
            return
        }

        if (!recording && !recorded) {
            recording = true
            startDuration = System.currentTimeMillis()
            // startTime is kept across restarts until a batch is sent.
            if (startTime == 0L) {
                startTime = System.currentTimeMillis()
            }

            HeadbandManager.instance.eegFlow
                .subscribe {
                    eegList.add(it.data.toList())
                    if (eegList.size >= 240) {
                        val data = ArrayList<List<Double>>()
                        data.addAll(eegList)
                        eegList.clear()
                        // For example, 30 s recorded, a stop, then 90 s more gives d = 120000 ms;
                        // counting then restarts from now.
                        val d: Long =
                            duration + (System.currentTimeMillis() - startDuration)
                        duration = 0
                        startDuration = System.currentTimeMillis()
                        uploadReport(data, startTime, d)
                        startTime = if (recording) {
                            System.currentTimeMillis()
                        } else {
                            0
                        }
                    }
                }
                .addTo(disposables)

            HeadbandManager.instance.createHeadband().setOnSignalQualityListener {
                LogUtil.warn("on signal quality warning")
                // noiseCount only grows, so after one warning every later batch is uploaded.
                noiseCount++
            }
        }
    }

    fun stop() {
        if (recording) {
            recording = false
            duration += System.currentTimeMillis() - startDuration
        }
        disposables.clear()
        HeadbandManager.instance.createHeadband().setOnSignalQualityListener(null)
    }

    private val disposables = CompositeDisposable()

    @SuppressLint("CheckResult")
    private fun uploadReport(data: List<List<Double>>, start: Long, d: Long) {
        // Without noise warnings, a batch is sent with a one-in-ten chance.
        if (Random(System.currentTimeMillis()).nextInt(10) == 0 || noiseCount > 0) {

            // noiseRate divides all warnings so far by the batch size; for example, 12 warnings
            // over 240 samples gives 0.05.
            val noiseRate: Float = noiseCount * 1.0f / data.size
            // For example, 240 samples over 150000 ms give 240 / 300 = 0.8, so lossRate is 0.2;
            // more samples than that clamp it to 0.
            val sampleRate: Float = data.size * 1.0f / (d * 1.0f / 1000 * 2)
            val lossRate = Math.max(1 - sampleRate, 0f)

            // Times are sent in whole seconds.
            val report = EEGReport(
                "FocusNow," + HeadbandManager.instance.createHeadband().mac + "," + tag + ",AN",
                data,
                data.size,
                "",
                start / 1000,
                System.currentTimeMillis() / 1000,
                d / 1000,
                lossRate,
                noiseRate
            )

            val eegReportApi = ApiClientHolder.retrofit.create(
                EegReportApi::class.java
            )
            LogUtil.debug("uploading report tag $tag startTime $start duration $d noiseRate $noiseRate lossRate $lossRate")

            RxUtils.applySchedulers(
                eegReportApi.uploadEegReport(ServerConfig.eegReportUrl(), report)
            ).subscribe({
                LogUtil.debug("uploaded report")
                recorded = true
                stop()
            }, {
                // A failed upload is only logged; the batch was already taken out of eegList.
                LogUtil.error(it, "upload eeg report error")
            })
        }
    }

    //one entry per received EEG sample
    private val eegList = ArrayList<List<Double>>()
}
