package app.ui.effects

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import app.android.ui.addTo as bind
import app.context.AppUtils2
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import io.reactivex.disposables.CompositeDisposable
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import tech.velvivan.focusnow.R
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Keeps a list of Lottie particle drawables and draws them all onto the canvas it is given.
 */
internal class ParticleDrawable : Drawable() {

    /**
     * Particles are added by the spawn timer and removed by the 25 ms tick, both on the main
     * thread, so draw and the list changes do not overlap.
     */
    private val particles by lazy { ArrayList<LottieDrawable>() }

    private val rawIds by lazy {
        arrayOf(
            R.raw.particle1, R.raw.particle2, R.raw.particle3, R.raw.particle4, R.raw.particle5,
            R.raw.particle6, R.raw.particle7, R.raw.particle8, R.raw.particle9, R.raw.particle10,
            R.raw.particle11, R.raw.particle12, R.raw.particle13, R.raw.particle14, R.raw.particle15,
            R.raw.particle16, R.raw.particle17, R.raw.particle18, R.raw.particle19, R.raw.particle20
        )
    }
    /**
     * All twenty compositions load synchronously on first access, which happens in
     * setContainerWidth or the first spawn. The !! throws if any resource fails to parse.
     */
    private val compositions by lazy {
        rawIds.mapIndexed { _, id ->
            LottieCompositionFactory
                .fromRawResSync(AppUtils2.application, id)
                .value!!
        }
    }

    /**
     * There are two containers so scheduleSpawn can reset the spawn timer without stopping the
     * cleanup tick.
     */
    private val disposables = CompositeDisposable()

    /**
     * This queue holds at most seven recent compositions, so at least 13 of the 20 remain eligible
     * for each pick.
     */
    private val recentCompositions = LinkedList<LottieComposition>()

    private val minIntervalMs = 25L
    private val maxIntervalMs = 1000L
    private var intervalMs: Long = maxIntervalMs

    private val minScale = 0.5f
    private val maxScale = 2.5f
    private var scale = minScale

    private val intervalDisposable = CompositeDisposable()

    private var widthScale = 1f

    var progress: Float = 0f
        set(value) {
            field = value
            // Spawn interval eases cubically: at 50, (1 - 0.5)^3 = 0.125, so 25 + 975 * 0.125 ≈
            // 147 ms; at 0 it is 1000 ms, at 100 it is 25 ms. Playback speed rises linearly from
            // 0.5 to 2.5, giving 1.5 at 50. Input is not clamped.
            val fraction = value / 100f
            val interval = (minIntervalMs
                + (maxIntervalMs - minIntervalMs) * (1 - fraction).toDouble().pow(3.0))
                .roundToLong()
            intervalMs = interval
            val scale = minScale + (maxScale - minScale) * fraction
            this.scale = scale
        }

    override fun draw(canvas: Canvas) {
        particles.forEach {
            it.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    fun setContainerWidth(width: Int) {
        // For a width of 1080 and a composition width of 360 the scale is 3.0. It affects only
        // particles created afterwards.
        widthScale = width * 1f / compositions[0].bounds.width()
    }

    fun start() {
        val rmList = ArrayList<LottieDrawable>()
        // Every 25 ms, particles whose isAnimating is false are dropped and the drawable is redrawn. They
        // are collected first so particles is not changed while it is iterated.
        io.reactivex.Observable
            .interval(25, TimeUnit.MILLISECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe {
                particles.forEach {
                    if (!it.isAnimating) {
                        rmList.add(it)
                    }
                }
                particles.removeAll(rmList)
                rmList.clear()
                invalidateSelf()
            }
            .bind(disposables)
        // The first spawn uses whatever interval progress produced before start was called.
        scheduleSpawn(intervalMs)
    }

    fun stop() {
        // Both timers are cleared but the particles stay in the list, so the last frame remains
        // drawable.
        disposables.clear()
        intervalDisposable.clear()
    }

    // restarts the spawn timer whenever the interval derived from progress has changed
    private fun scheduleSpawn(interval: Long) {
        // Clearing first ensures only one spawn timer is ever running.
        intervalDisposable.clear()
        io.reactivex.Observable
            .interval(interval, TimeUnit.MILLISECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe {
                particles.add(createParticle())
                // A changed progress takes effect only on the next tick of the old timer, so a
                // slow interval can delay speeding up by up to one old period.
                val newInterval = intervalMs
                if (newInterval != interval) {
                    scheduleSpawn(newInterval)
                }
            }
            .bind(intervalDisposable)
    }

    // picks a composition not among the last seven used
    private fun createParticle() = (compositions - recentCompositions).random().let { composition ->
        if (recentCompositions.size >= 7) {
            recentCompositions.poll()
        }
        recentCompositions.offer(composition)
        // Each new drawable starts immediately; once it stops animating, the 25 ms tick in start
        // removes it.
        composition.startParticle()
    }

    private fun LottieComposition.startParticle() = LottieDrawable().apply {
        setComposition(this@startParticle)
        // The width scale and speed are read at creation, so particles already on screen keep
        // their own values when progress changes.
        setScale(widthScale)
        setSpeed(scale)
        start()
    }
}
