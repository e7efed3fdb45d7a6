/*
 * Draws a Lottie watering-car animation with the current attention value printed beside it, and
 * steers the animation through a small state machine. While the view is attached, every attention
 * value from HeadbandBridge recolours the text, redraws, and calls checkState. checkState turns
 * the watering flag and the attention into an Action and hands it to the current IWatering state.
 * That state either answers at once or plays a one-shot clip first, then reports the next state
 * through done. checkState installs that state and runs again until the answer stops changing;
 * start and pause switch between watering and idle.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.tree

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.withTranslation
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import app.common2.playLoop
import app.common2.playOnce
import app.headband.HeadbandBridge
import app.train.tree.AttentionColorRamp
import app.train.tree.TreeSound
import app.android.ui.addTo
import app.android.ui.dpFloat as dp
import app.android.ui.dpInt
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import tech.velvivan.focusnow.R

/**
 * Measures 250dp wide, which matches the width the Lottie drawable is scaled to, so the car fills
 * the view horizontally.
 */
class WateringCarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Only start sets this true and only pause sets it false; while it is false every check
     * resolves to ToIdle, whatever the attention is.
     */
    private var watering: Boolean = false

    /**
     * Loads the composition synchronously on first use, so value!! throws there if the raw
     * resource fails to parse. The scale is the ratio of 250dp to the composition's own width, so
     * the drawn car is 250dp wide.
     */
    private val carLottie by lazy {
        LottieDrawable().apply {
            setComposition(LottieCompositionFactory.fromRawResSync(context, R.raw.watering_car).value!!)
            setScale(context.dp(250f) / composition.bounds.width())
        }
    }

    /**
     * Vertical offset shared by onMeasure, which adds it to the height, and onDraw, which
     * translates by it.
     */
    private val carY by lazy { context.dpInt(42f) }

    /**
     * Lazy, so it is built on first draw or on the first attention change, whichever comes first;
     * at that point it takes its colour from the current attention.
     */
    private val textPaint: Paint by lazy {
        Paint().apply {
            typeface = Typeface.createFromAsset(context.assets, "fonts/Teko.ttf")
            textSize = context.dp(25f)
            color = AttentionColorRamp.colorForAttention(attention)
        }
    }

    /**
     * The paint colour is recomputed only when the value really changes, so repeated equal
     * readings cost nothing.
     */
    private var attention = 50f
        set(value) {
            if (field != value) {
                field = value
                textPaint.color = AttentionColorRamp.colorForAttention(value)
            }
        }

    /**
     * One decimal place, so 42.56 shows as "42.6".
     */
    private fun attentionStr() = String.format("%.1f", attention)

    enum class Action {
        ToIdle,
        ToLevelOne,
        ToLevelTwo,
        ToLevelThree,
        ToLevelFour,
        ToLevelFive,
        ToLevelSix,
        ToLevelSeven,
    }

    /**
     * Upper bounds are inclusive: 10 gives ToLevelOne, 10.1 gives ToLevelTwo, 35 gives
     * ToLevelFour. Anything above 60 gives ToLevelSeven, and negative values give ToLevelOne.
     */
    private fun checkCurrentAction(): Action {
        if (!watering) return Action.ToIdle
        return when {
            attention <= 10f -> Action.ToLevelOne
            attention <= 20f -> Action.ToLevelTwo
            attention <= 30f -> Action.ToLevelThree
            attention <= 40f -> Action.ToLevelFour
            attention <= 50f -> Action.ToLevelFive
            attention <= 60f -> Action.ToLevelSix
            attention <= 70f -> Action.ToLevelSeven
            else -> Action.ToLevelSeven
        }
    }

    /**
     * True while a state's perform has been called but has not yet reported through done; it keeps
     * transitions from overlapping.
     */
    private var switchingState = false
    private var wateringState: IWatering = IdleWatering()
    /**
     * The action that led into the current state. Level six and seven read it in their init to
     * decide whether to skip their lead-in clip.
     */
    private var preAction = Action.ToIdle

    /**
     * Holds the attention subscription and every pending sound timer, so clearing it on detach
     * stops both.
     */
    private val compositeDisposable = CompositeDisposable()

    // Each state decides which state follows a requested action and reports it through done.
    interface IWatering {
        fun perform(action: Action, done: (IWatering) -> Unit)
    }

    /**
     * Calls made while a transition is running are dropped, not queued. Once done fires, a changed
     * state triggers a fresh check, so the latest attention is still picked up. The new state is
     * constructed, and its init run, before done reaches this method, so its init still sees the
     * old preAction.
     */
    private fun checkState() {
        if (!switchingState && isAttachedToWindow) {
            switchingState = true
            val action = checkCurrentAction()
            wateringState.perform(action) {
                switchingState = false
                // Nothing is installed after detach. A state reporting itself ends the recursion,
                // which leaves the current state idle-waiting for the next update.
                if (isAttachedToWindow && wateringState != it) {
                    wateringState = it
                    preAction = action
                    checkState()
                }
            }
        }
    }

    private val enterDelay = 100L

    /**
     * Runs action on the main thread after the given milliseconds. The timer is tracked in
     * compositeDisposable, so a detach before it fires cancels it.
     */
    private fun delay(delay: Long, action: () -> Unit) {
        Observable
                .timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { action() }
                .addTo(compositeDisposable)
    }

    /**
     * Plays the enter sound 100ms after the call unless another delay is passed.
     */
    private fun wateringEnter(delay: Long = enterDelay) {
        delay(delay) {
            TreeSound.getInstance().playWateringEnter()
        }
    }

    /**
     * Has no init, so entering idle starts no loop and the car rests where the last clip stopped.
     * Each level entry plays a lead-in clip, then that level's loop starts. Levels six and seven
     * play their own lead-in in init.
     */
    inner class IdleWatering : IWatering {
        override fun perform(action: Action, done: (IWatering) -> Unit) {
            when (action) {
                Action.ToIdle -> {
                    done(this)
                }
                Action.ToLevelOne -> {
                    wateringEnter()
                    carLottie.playOnce(326, 340) {
                        done(LevelOneWatering())
                    }
                }
                Action.ToLevelTwo -> {
                    wateringEnter()
                    carLottie.playOnce(291, 305) {
                        done(LevelTwoWatering())
                    }
                }
                Action.ToLevelThree -> {
                    wateringEnter()
                    carLottie.playOnce(256, 270) {
                        done(LevelThreeWatering())
                    }
                }
                Action.ToLevelFour -> {
                    wateringEnter()
                    carLottie.playOnce(221, 235) {
                        done(LevelFourWatering())
                    }
                }
                Action.ToLevelFive -> {
                    wateringEnter()
                    carLottie.playOnce(361, 375) {
                        done(LevelFiveWatering())
                    }
                }
                Action.ToLevelSix -> {
                    wateringEnter()
                    done(LevelSixWatering())
                }
                Action.ToLevelSeven -> {
                    wateringEnter()
                    done(LevelSevenWatering())
                }
            }
        }
    }

    /**
     * Creating the state starts its loop right away, so the loop begins when the previous state
     * calls done. No clip plays when moving among levels one to five.
     */
    inner class LevelOneWatering : IWatering {

        init {
            carLottie.playLoop(16, 40)
        }

        override fun perform(action: Action, done: (IWatering) -> Unit) {
            when (action) {
                Action.ToIdle -> {
                    TreeSound.getInstance().playWateringExit()
                    carLottie.playOnce(341, 360) {
                        done(IdleWatering())
                    }
                }
                Action.ToLevelOne -> {
                    done(this)
                }
                // Switching to another level swaps loops directly: the new state's init replaces
                // this loop with its own.
                Action.ToLevelTwo -> done(LevelTwoWatering())
                Action.ToLevelThree -> done(LevelThreeWatering())
                Action.ToLevelFour -> done(LevelFourWatering())
                Action.ToLevelFive -> done(LevelFiveWatering())
                Action.ToLevelSix -> done(LevelSixWatering())
                Action.ToLevelSeven -> done(LevelSevenWatering())
            }
        }
    }

    inner class LevelTwoWatering : IWatering {
        init {
            carLottie.playLoop(56, 80)
        }

        override fun perform(action: Action, done: (IWatering) -> Unit) {
            when (action) {
                Action.ToIdle -> {
                    TreeSound.getInstance().playWateringExit()
                    carLottie.playOnce(306, 325) {
                        done(IdleWatering())
                    }
                }
                Action.ToLevelOne -> done(LevelOneWatering())
                Action.ToLevelTwo -> {
                    done(this)
                }
                Action.ToLevelThree -> done(LevelThreeWatering())
                Action.ToLevelFour -> done(LevelFourWatering())
                Action.ToLevelFive -> done(LevelFiveWatering())
                Action.ToLevelSix -> done(LevelSixWatering())
                Action.ToLevelSeven -> done(LevelSevenWatering())
            }
        }
    }

    inner class LevelThreeWatering : IWatering {
        init {
            carLottie.playLoop(96, 120)
        }

        override fun perform(action: Action, done: (IWatering) -> Unit) {
            when (action) {
                Action.ToIdle -> {
                    TreeSound.getInstance().playWateringExit()
                    carLottie.playOnce(271, 290) {
                        done(IdleWatering())
                    }
                }
                Action.ToLevelOne -> done(LevelOneWatering())
                Action.ToLevelTwo -> done(LevelTwoWatering())
                Action.ToLevelThree -> {
                    done(this)
                }
                Action.ToLevelFour -> done(LevelFourWatering())
                Action.ToLevelFive -> done(LevelFiveWatering())
                Action.ToLevelSix -> done(LevelSixWatering())
                Action.ToLevelSeven -> done(LevelSevenWatering())
            }
        }
    }

    inner class LevelFourWatering : IWatering {
        init {
            carLottie.playLoop(136, 160)
        }

        override fun perform(action: Action, done: (IWatering) -> Unit) {
            when (action) {
                Action.ToIdle -> {
                    TreeSound.getInstance().playWateringExit()
                    carLottie.playOnce(236, 255) {
                        done(IdleWatering())
                    }
                }
                Action.ToLevelOne -> done(LevelOneWatering())
                Action.ToLevelTwo -> done(LevelTwoWatering())
                Action.ToLevelThree -> done(LevelThreeWatering())
                Action.ToLevelFour -> {
                    done(this)
                }
                Action.ToLevelFive -> done(LevelFiveWatering())
                Action.ToLevelSix -> done(LevelSixWatering())
                Action.ToLevelSeven -> done(LevelSevenWatering())
            }
        }
    }

    inner class LevelFiveWatering : IWatering {
        init {
            carLottie.playLoop(176, 200)
        }

        override fun perform(action: Action, done: (IWatering) -> Unit) {
            when (action) {
                Action.ToIdle -> {
                    TreeSound.getInstance().playWateringExit()
                    carLottie.playOnce(201, 220) {
                        done(IdleWatering())
                    }
                }
                Action.ToLevelOne -> done(LevelOneWatering())
                Action.ToLevelTwo -> done(LevelTwoWatering())
                Action.ToLevelThree -> done(LevelThreeWatering())
                Action.ToLevelFour -> done(LevelFourWatering())
                Action.ToLevelFive -> {
                    done(this)
                }
                Action.ToLevelSix -> done(LevelSixWatering())
                Action.ToLevelSeven -> done(LevelSevenWatering())
            }
        }
    }

    /**
     * Example: from level seven, whose entering action was ToLevelSeven, a drop to 55 builds this
     * state while preAction is still ToLevelSeven. The lead-in is skipped and the loop starts at
     * once. Any other previous action plays the lead-in first.
     */
    inner class LevelSixWatering : IWatering {
        init {
            if (preAction == Action.ToLevelSeven) {
                carLottie.playLoop(406, 430)
            } else {
                carLottie.playOnce(391, 405) {
                    carLottie.playLoop(406, 430)
                }
            }
        }

        override fun perform(action: Action, done: (IWatering) -> Unit) {
            when (action) {
                Action.ToIdle -> {
                    TreeSound.getInstance().playWateringExit()
                    carLottie.playOnce(431, 445) {
                        done(IdleWatering())
                    }
                }
                // Leaving for levels one to five plays the same exit clip as going idle, but
                // without the exit sound. The lower state is created only after that clip ends.
                Action.ToLevelOne -> {
                    carLottie.playOnce(431, 445) {
                        done(LevelOneWatering())
                    }
                }
                Action.ToLevelTwo -> {
                    carLottie.playOnce(431, 445) {
                        done(LevelTwoWatering())
                    }
                }
                Action.ToLevelThree -> {
                    carLottie.playOnce(431, 445) {
                        done(LevelThreeWatering())
                    }
                }
                Action.ToLevelFour -> {
                    carLottie.playOnce(431, 445) {
                        done(LevelFourWatering())
                    }
                }
                Action.ToLevelFive -> {
                    carLottie.playOnce(431, 445) {
                        done(LevelFiveWatering())
                    }
                }
                Action.ToLevelSix -> {
                    done(this)
                }
                Action.ToLevelSeven -> done(LevelSevenWatering())
            }
        }
    }

    /**
     * Mirrors level six. Coming from level six, preAction is ToLevelSix when this is built, so the
     * loop starts without its lead-in.
     */
    inner class LevelSevenWatering : IWatering {
        init {
            if (preAction == Action.ToLevelSix) {
                carLottie.playLoop(461, 485)
            } else {
                carLottie.playOnce(446, 460) {
                    carLottie.playLoop(461, 485)
                }
            }
        }

        override fun perform(action: Action, done: (IWatering) -> Unit) {
            when (action) {
                Action.ToIdle -> {
                    TreeSound.getInstance().playWateringExit()
                    carLottie.playOnce(486, 500) {
                        done(IdleWatering())
                    }
                }
                Action.ToLevelOne -> {
                    carLottie.playOnce(486, 500) {
                        done(LevelOneWatering())
                    }
                }
                Action.ToLevelTwo -> {
                    carLottie.playOnce(486, 500) {
                        done(LevelTwoWatering())
                    }
                }
                Action.ToLevelThree -> {
                    carLottie.playOnce(486, 500) {
                        done(LevelThreeWatering())
                    }
                }
                Action.ToLevelFour -> {
                    carLottie.playOnce(486, 500) {
                        done(LevelFourWatering())
                    }
                }
                Action.ToLevelFive -> {
                    carLottie.playOnce(486, 500) {
                        done(LevelFiveWatering())
                    }
                }
                Action.ToLevelSix -> done(LevelSixWatering())
                Action.ToLevelSeven -> {
                    done(this)
                }
            }
        }
    }

    /**
     * Stops the animation where it is, then asks the current state for ToIdle. Levels play their
     * exit clip and sound on the way out; idle just reports itself.
     */
    fun pause() {
        carLottie.stop()
        watering = false
        checkState()
    }

    /**
     * A second call while already watering does nothing; otherwise the first check leaves idle for
     * the level that matches the current attention.
     */
    fun start() {
        if (!watering) {
            watering = true
            checkState()
        }
    }


    /**
     * Makes this view the drawable's callback, which also forces the lazy drawable to load during
     * construction.
     */
    init {
        carLottie.callback = this
    }

    /**
     * Every animation frame invalidates the drawable, and this turns that into a redraw of the
     * whole view.
     */
    override fun invalidateDrawable(drawable: Drawable) {
        invalidate()
    }

    /**
     * Attention is not subscribed in layout-editor preview. Each value updates the text colour
     * through the setter, asks for a redraw and may start a transition.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            HeadbandBridge.onAttention().subscribe {
                attention = it.toFloat()
                invalidate()
                checkState()
            }.addTo(compositeDisposable)
        }
    }

    /**
     * clear, unlike dispose, leaves the container usable, so a later attach can subscribe again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        carLottie.cancelAnimation()
        compositeDisposable.clear()
    }

    /**
     * Preferred size is 250dp by 100dp plus carY, adjusted by resolveSize to the parent's
     * constraints.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
                View.resolveSize(context.dpInt(250f), widthMeasureSpec),
                View.resolveSize(context.dpInt(100f) + carY, heightMeasureSpec)
        )
    }

    /**
     * Car and text share the translated origin, so the text at 20dp, 45dp sits relative to the
     * car's top rather than the view's top.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.withTranslation(y = carY.toFloat()) {
            carLottie.draw(this)
            drawText(attentionStr(), context.dp(20f), context.dp(45f), textPaint)
        }
    }

}
