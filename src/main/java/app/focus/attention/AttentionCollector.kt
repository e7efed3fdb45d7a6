/*
 * Records attention, alpha and beta readings from the headband against the timer's elapsed time
 * and packages them as EEGData. While started, each attention value queues one sample. flushQueues
 * splices the four queues into the four stored lists using a single index range found from the
 * timestamps, which keeps the lists index-aligned. applyServerData merges a server copy the same
 * way, and buildEEGData flushes before it assembles the result.
 */
package app.focus.attention

import android.os.Handler
import android.os.Looper
import app.android.ui.addTo
import app.headband.HeadbandManager
import app.util.TimeRange
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.fusi.sdk.BrainWave
import java.util.LinkedList

class AttentionCollector(private val timer: TimeRange) {
    /* set up buffers to hold recorded EEG data */
    /* queues hold incoming samples until they are merged into the ArrayLists below */
    private val attentionQueue = LinkedList<Double>()
    private val alphaQueue = LinkedList<Double>()
    private val betaQueue = LinkedList<Double>()
    private val timestampQueue = LinkedList<Long>()

    /*set up final storage for the ArrayLists of recorded data*/
    private val attentionData: ArrayList<Double> = ArrayList()
    private val alphaData: ArrayList<Double> = ArrayList()
    private val betaData: ArrayList<Double> = ArrayList()
    private val timestampData: ArrayList<Long> = ArrayList()

    /**
     * Wall-clock time of the first start(), or the server's start when none was recorded here; 0
     * means unset.
     */
    private var startTimestamp: Long = 0L
    private var endTimestamp: Long = 0L

    fun hasNewValue(): Boolean {
        return flag
    }

    private var flag = false
    private val disposables = CompositeDisposable()
    private val handler: Handler = Handler(Looper.getMainLooper())
    /** The headband's latest brain wave, empty until the first one arrives. */
    private var tempWave: BrainWave = BrainWaveFactory.createEmptyWave()


    /**
     * findSampleRange finds the first stored timestamp that is not older than the oldest queued
     * one, then counts entries up to the newest queued one; those entries are replaced by the
     * whole queue. For example, stored [1000, 2000, 3000] and queued [2000, 2500] give [1000,
     * 2000, 2500, 3000], and a queue newer than everything is appended.
     */
    private fun flushQueues() {
        if (!timestampQueue.isEmpty()) {
            val range = SeriesMerger.findSampleRange(timestampData, timestampQueue)
            val start = range.first
            val replaceCount = range.second
            SeriesMerger.replaceWithLocal(attentionData, attentionQueue, start, replaceCount)
            SeriesMerger.replaceWithLocal(alphaData, alphaQueue, start, replaceCount)
            SeriesMerger.replaceWithLocal(betaData, betaQueue, start, replaceCount)
            SeriesMerger.replaceWithLocal(timestampData, timestampQueue, start, replaceCount)
        }

        attentionQueue.clear()
        alphaQueue.clear()
        betaQueue.clear()
        timestampQueue.clear()
    }

    fun buildEEGData(): EEGData {
        //clear out remaining data
        flushQueues()

        // Uses the timer's start when it is within 100 ms of its end, otherwise its end. So start
        // 5000 and end 6000 give an end timestamp of startTimestamp + 6000, and a value of 0 or
        // less falls back to endTimestamp.
        var start = timer.getStartTime()
        val end = timer.getEndTime()
        //test for time drift
        start = if (Math.abs(start - end) < 100) start else end
        val data = EEGData(
            startTimestamp = startTimestamp,
            endTimestamp = if (start > 0) startTimestamp + start else endTimestamp,
            alphaData = alphaData,
            betaData = betaData,
            attentionData = attentionData,
            dataTimestamps = timestampData
        )
        return data
    }

    fun setHasNewValue(hasNewValue: Boolean) {
        flag = hasNewValue
    }

    var attentionStarted = false
        private set

    /**
     * Only the first call subscribes; a repeat call while started just flushes the queues.
     */
    fun start() {
        if (!attentionStarted) {
            attentionStarted = true
            HeadbandManager.instance.attentionFlow
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { attention ->
                    setHasNewValue(true)
                    // The sample is queued 100 ms later and pairs the attention value with
                    // whatever tempWave and the timer's end hold at that moment; beta is the mean
                    // of the two beta bands.
                    handler.postDelayed(
                        {
                            val wave: BrainWave = tempWave
                            val time = timer.getEndTime()
                            attentionQueue.offer(attention)
                            timestampQueue.offer(time)
                            alphaQueue.offer(wave.alpha)
                            betaQueue.offer((wave.highBeta + wave.lowBeta) / 2)
                        }, 100
                    )
                }.addTo(disposables)
            HeadbandManager.instance.brainWaveFlow
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { tempWave = it }
                .addTo(disposables)

            /* capture the datastamp, if it's not already set */
            if (startTimestamp == 0L) {
                startTimestamp = System.currentTimeMillis()
                endTimestamp = startTimestamp + timer.getStartTime()
            }
        } else {
            flushQueues()
        }
    }

    /**
     * Runnables posted within the last 100 ms still run after this and wait in the queues for the
     * next flush.
     */
    fun stop() {
        if (attentionStarted) {
            attentionStarted = false
        }
        disposables.clear()
        flushQueues()
    }

    /**
     * The server series is the base, and local samples replace the span their timestamps cover.
     * For example, server times [1000, 2000, 3000, 4000] with local [2000, 3000] keep only the
     * server values at 1000 and 4000.
     */
    fun applyServerData(data: EEGData) {
        if (data.attentionData.isNotEmpty() && (data.startTimestamp != 0L || data.endTimestamp != 0L)) {
            val range = SeriesMerger.findSampleRange(data.dataTimestamps, timestampData)
            val start = range.first
            val replaceCount = range.second
            SeriesMerger.replaceWithServer(attentionData, data.attentionData, start, replaceCount)
            data.alphaData?.let { SeriesMerger.replaceWithServer(alphaData, it, start, replaceCount) }
            data.betaData?.let { SeriesMerger.replaceWithServer(betaData, it, start, replaceCount) }
            SeriesMerger.replaceWithServer(timestampData, data.dataTimestamps, start, replaceCount)
            if (startTimestamp == 0L) {
                startTimestamp = data.startTimestamp
                endTimestamp = data.endTimestamp
            }
        }
    }
}
