package app.ui.effects

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import app.android.ui.addTo as bind
import app.context.AppUtils2
import d.b.a.f_2
import d.b.a.g_2
import d.b.a.h_2
import f.a.u0.b
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import tech.velvivan.focusnow.R
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Spawns particles on a timer; the spawn rate and the scale of new particles follow progress.
 */
internal class ParticleDrawable : Drawable() {

    private val particles by lazy { ArrayList<h_2>() }

    private val rawIds by lazy {
        arrayOf(
            R.raw.particle1, R.raw.particle2, R.raw.particle3, R.raw.particle4, R.raw.particle5,
            R.raw.particle6, R.raw.particle7, R.raw.particle8, R.raw.particle9, R.raw.particle10,
            R.raw.particle11, R.raw.particle12, R.raw.particle13, R.raw.particle14, R.raw.particle15,
            R.raw.particle16, R.raw.particle17, R.raw.particle18, R.raw.particle19, R.raw.particle20
        )
    }
    /**
     * Every composition is loaded on first use; a null result throws NullPointerException.
     */
    private val compositions by lazy {
        rawIds.mapIndexed { _, id ->
            g_2
                .q(AppUtils2.application, id)
                .b()!!
        }
    }

    private val disposables = b()

    private val recentCompositions = LinkedList<f_2>()

    private val minIntervalMs = 25L
    private val maxIntervalMs = 1000L
    private var intervalMs: Long = maxIntervalMs

    private val minScale = 0.5f
    private val maxScale = 2.5f
    private var scale = minScale

    private val intervalDisposable = b()

    private var widthScale = 1f

    /**
     * Expected range is 0..100 and it is not clamped. Progress 50 gives 25 + 975 × 0.125 ≈ 147 ms
     * and scale 1.5; 0 gives 1000 ms and 0.5; 100 gives 25 ms and 2.5.
     */
    var progress: Float = 0f
        set(value) {
            field = value
            val fraction = value / 100f
            val interval = (minIntervalMs
                + (maxIntervalMs - minIntervalMs) * (1 - fraction).toDouble().pow(3.0))
                .roundToLong()
            // Not applied at once; scheduleSpawn picks it up after the next spawn.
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

    override fun getOpacity(): Int = PixelFormat.OPAQUE

    fun setContainerWidth(width: Int) {
        // Scales particles relative to the width of the first composition.
        widthScale = width * 1f / compositions[0].b().width()
    }

    fun start() {
        val rmList = ArrayList<h_2>()
        // Every 25 ms, particles whose I() is false are dropped and the drawable is redrawn. They
        // are collected first so particles is not changed while it is iterated.
        f.a.b0
            .k3(25, TimeUnit.MILLISECONDS)
            .f4(f.a.s0.d.a.c())
            .I5 {
                particles.forEach {
                    if (!it.I()) {
                        rmList.add(it)
                    }
                }
                particles.removeAll(rmList)
                rmList.clear()
                invalidateSelf()
            }
            .bind(disposables)
        scheduleSpawn(intervalMs)
    }

    fun stop() {
        disposables.f()
    }

    // restarts the spawn timer whenever the interval derived from progress has changed
    private fun scheduleSpawn(interval: Long) {
        // Cancels the previous spawn timer so only one timer runs.
        intervalDisposable.f()
        f.a.b0
            .k3(interval, TimeUnit.MILLISECONDS)
            .f4(f.a.s0.d.a.c())
            .I5 {
                particles.add(createParticle())
                // Re-read after each spawn and rescheduled only when it changed, so a new rate
                // takes effect after at most one old interval.
                val newInterval = intervalMs
                if (newInterval != interval) {
                    scheduleSpawn(newInterval)
                }
            }
            .bind(intervalDisposable, disposables)
    }

    // picks a composition not among the last seven used
    private fun createParticle() = (compositions - recentCompositions).random().let { composition ->
        if (recentCompositions.size >= 7) {
            // Keeps at most seven recent compositions, so 13 of the 20 always remain candidates.
            recentCompositions.poll()
        }
        recentCompositions.offer(composition)
        composition.startParticle()
    }

    private fun f_2.startParticle() = h_2().apply {
        V(this@startParticle)
        n0(widthScale)
        o0(scale)
        start()
    }
}
