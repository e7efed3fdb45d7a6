/*
 * Shows a racing car as a Lottie animation whose level, one to seven, follows the attention value.
 * Setting attention calls checkState, which asks the current ICar object to move to the level
 * given by the attention thresholds. The ICar hands its successor to a done callback, either at
 * once or after a transition animation finishes. The loading flag ensures only one transition runs
 * at a time, and running tells initLevel and pause/resume whether the shared carLottie drawable
 * should be playing.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import app.common2.playLoopDrawable
import app.common2.playOnceDrawable
import app.train.racecar.RacecarSoundManager
import app.android.ui.DensityUtils
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieDrawable

/**
 * The car's position and size depend on curLevel: onMeasure asks for 100dp by 133.3dp, and onDraw
 * shifts levels 1 to 5 right by 50 pixels.
 */
class NewRacingCarView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

	enum class State {
		LevelOne, LevelTwo, LevelThree, LevelFour, LevelFive, LevelSix, LevelSeven;
	}

	/**
	 * Implementations of switchState must eventually call done, passing either themselves or the
	 * next car; otherwise loading stays true and every later attention change is ignored.
	 */
	interface ICar {
		fun switchState(state: State, done: (ICar) -> Unit)
	}

	private var running = false
	/**
	 * This is true while a switchState call has not yet reached its done callback. While it is
	 * set, checkState returns early and pause/resume leave the drawable alone.
	 */
	private var loading = false

	private val compositions: Array<LottieComposition> by lazy(CarAnimationLoader(context))
	private val imageAssets: List<String> by lazy(CarImagePaths)

	private var scale = 1f
	/**
	 * The first access builds the drawable from the first composition and image folder, and
	 * registers this view as its callback so invalidateDrawable runs.
	 */
	private val carLottie by lazy {
		LottieDrawable().apply {
			setComposition(compositions[0])
			this@NewRacingCarView.scale = DensityUtils.dpToPx(context, 66.67f) / composition.bounds.width()
			setScale(this@NewRacingCarView.scale)
			setImagesAssetsFolder(imageAssets[0])
			callback = this@NewRacingCarView
		}
	}

	var attention = 50f
		set(value) {
			// Only a real change triggers checkState, so setting the same value twice starts no
			// transition.
			if (field != value) {
				field = value
				checkState()
			}
		}
	private var curLevel = 1
	/**
	 * This initializer runs CarLevelOne's init, which calls initLevel(1) and reads running,
	 * compositions, imageAssets and carLottie. Those properties must therefore stay declared above
	 * it.
	 */
	private var carState: ICar = CarLevelOne()

	// Maps the attention value to the car level it should show
	private fun checkCurrentAction(): State {
		// The bands are half-open. For example, 50 gives LevelThree, exactly 35 gives LevelTwo,
		// and 80 or more gives LevelSeven.
		return when {
			attention < 35 -> State.LevelOne
			attention < 45 -> State.LevelTwo
			attention < 55 -> State.LevelThree
			attention < 65 -> State.LevelFour
			attention < 75 -> State.LevelFive
			attention < 80 -> State.LevelSix
			else -> State.LevelSeven
		}
	}

	private fun checkState() {
		// checkState is reached only from the attention setter and from its own callback. An
		// attention change made while the view is detached is dropped until attention changes
		// again after the view is attached.
		if (loading || !isAttachedToWindow) return
		loading = true
		// The callback runs when the current car's transition finishes. If the new car differs, it
		// is stored and checkState runs again, so attention that moved during the animation is
		// still reached. When the car returns itself, the recursion stops.
		carState.switchState(checkCurrentAction()) {
			loading = false
			if (isAttachedToWindow && carState != it) {
				carState = it
				checkState()
			}
		}
	}

	/**
	 * The level is used as a 1-based index into compositions and imageAssets, so level 1 selects
	 * index 0.
	 */
	private fun initLevel(level: Int) {
		if (level == 4) {
			RacecarSoundManager.requireInstance().run {
				playLevel4()
			}
		} else if (level == 5) {
			RacecarSoundManager.requireInstance().run {
				playLevel5()
			}
		}
		curLevel = level
		carLottie.setComposition(compositions[level-1])
		carLottie.setImagesAssetsFolder(imageAssets[level-1])
		// The car is scaled so that its width becomes 66.67dp for levels 1 to 5 and 100dp for
		// levels 6 and 7. For example, at density 3 a 400-pixel-wide composition gets scale
		// 200/400, which is 0.5.
		val width = if (level in 1..5) {
			val mWidth = DensityUtils.dpToPx(context, 66.67f).toFloat()
			val dWdith = carLottie.composition.bounds.width().toFloat()
			mWidth / dWdith
		} else {
			val mWidth = DensityUtils.dpToPx(context, 100f).toFloat()
			val dWdith = carLottie.composition.bounds.width().toFloat()
			mWidth / dWdith
		}
		carLottie.setScale(width)
		carLottie.repeatCount = LottieDrawable.INFINITE
		// While paused, the new composition is loaded but does not start until resume calls
		// playAnimation.
		if (running) {
			carLottie.playAnimation()
		}
	}

	/**
	 * Switches the drawable to [level]'s composition; the launch actions then play its intro.
	 */
	fun setStage(level: Int) = initLevel(level)

	/**
	 * This returns the same drawable the view draws, so anything a caller does to it affects this
	 * view directly.
	 */
	fun animationView(): LottieDrawable = carLottie

	/**
	 * Levels 1 to 3 switch among themselves without an animation. Constructing the target class is
	 * enough, because its init calls initLevel.
	 */
	inner class CarLevelOne : ICar {
		init {
			initLevel(1)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				State.LevelOne -> done(this)
				State.LevelTwo -> done(CarLevelTwo())
				State.LevelThree -> done(CarLevelThree())
				// The target level's composition is loaded first and its frames 0 to 9 play once.
				// The nextAction object receives done and this view, so it decides which car is
				// passed on.
				State.LevelFour -> {
					initLevel(4)
					playOnceDrawable(carLottie, 0, 9, nextAction = TertiaryRaceStartEmitter(done, this@NewRacingCarView))
				}
				State.LevelFive -> {
					initLevel(5)
					playOnceDrawable(carLottie, 0, 9, nextAction = TertiaryRaceStateEmitter(done, this@NewRacingCarView))
				}
				State.LevelSix -> {
					initLevel(6)
					playOnceDrawable(carLottie, 0, 9, nextAction = TertiaryRaceFinishEmitter(done, this@NewRacingCarView))
				}
				State.LevelSeven -> {
					initLevel(7)
					playOnceDrawable(carLottie, 0, 9, nextAction = TertiaryRaceLapEmitter(done, this@NewRacingCarView))
				}
				else -> {}
			}
		}
	}

	inner class CarLevelTwo : ICar {
		init {
			initLevel(2)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				State.LevelOne -> done(CarLevelOne())
				State.LevelTwo -> done(this)
				State.LevelThree -> done(CarLevelThree())
				State.LevelFour -> {
					initLevel(4)
					playOnceDrawable(carLottie, 0, 9, nextAction = CarStateBGroupAction(done, this@NewRacingCarView))
				}
				State.LevelFive -> {
					initLevel(5)
					playOnceDrawable(carLottie, 0, 9, nextAction = CarStateCGroupAction(done, this@NewRacingCarView))
				}
				State.LevelSix -> {
					initLevel(6)
					playOnceDrawable(carLottie, 0, 9, nextAction = CarStateDGroupAction(done, this@NewRacingCarView))
				}
				State.LevelSeven -> {
					initLevel(7)
					playOnceDrawable(carLottie, 0, 9, nextAction = CarStateEGroupAction(done, this@NewRacingCarView))
				}
				else -> {}
			}
		}
	}

	inner class CarLevelThree : ICar {
		init {
			initLevel(3)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				State.LevelOne -> done(CarLevelOne())
				State.LevelTwo -> done(CarLevelTwo())
				State.LevelThree -> done(this)
				State.LevelFour -> {
					initLevel(4)
					playOnceDrawable(carLottie, 0, 9, nextAction = CarStateBAltAction(done, this@NewRacingCarView))
				}
				State.LevelFive -> {
					initLevel(5)
					playOnceDrawable(carLottie, 0, 9, nextAction = CarStateCAltAction(done, this@NewRacingCarView))
				}
				State.LevelSix -> {
					initLevel(6)
					playOnceDrawable(carLottie, 0, 9, nextAction = CarStateDAltAction(done, this@NewRacingCarView))
				}
				State.LevelSeven -> {
					initLevel(7)
					playOnceDrawable(carLottie, 0, 9, nextAction = CarStateEAltAction(done, this@NewRacingCarView))
				}
				else -> {}
			}
		}
	}

	/**
	 * Levels 4 to 7 do not call initLevel in init, because the composition was already set before
	 * frames 0 to 9 played. Init only starts the frames 10 to 36 loop, and plays it only if
	 * running.
	 */
	inner class CarLevelFour : ICar {
		init {
			playLoopDrawable(carLottie, 10, 36, running)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				// Each exit plays frames 37 to 42 of the current composition before nextAction
				// takes over. Levels 6 and 7 use frames 37 to 44 instead.
				State.LevelOne -> playOnceDrawable(carLottie, 37, 42, nextAction = SecondaryRaceStartEmitter(done, this@NewRacingCarView))
				State.LevelTwo -> playOnceDrawable(carLottie, 37, 42, nextAction = SecondaryRaceStateEmitter(done, this@NewRacingCarView))
				State.LevelThree -> playOnceDrawable(carLottie, 37, 42, nextAction = SecondaryRaceFinishEmitter(done, this@NewRacingCarView))
				// Staying at the same level calls done at once, which clears loading without any
				// animation.
				State.LevelFour -> done(this)
				State.LevelFive -> playOnceDrawable(carLottie, 37, 42, nextAction = SecondaryStageFourDelayedEmitter(this@NewRacingCarView, done))
				State.LevelSix -> playOnceDrawable(carLottie, 37, 42, nextAction = SecondaryStageSixDelayedEmitter(this@NewRacingCarView, done))
				State.LevelSeven -> playOnceDrawable(carLottie, 37, 42, nextAction = SecondaryStageSevenDelayedEmitter(this@NewRacingCarView, done))
				else -> {}
			}
		}
	}

	inner class CarLevelFive : ICar {
		init {
			playLoopDrawable(carLottie, 10, 36, running)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				State.LevelOne -> playOnceDrawable(carLottie, 37, 42, nextAction = PrimaryRaceStartEmitter(done, this@NewRacingCarView))
				State.LevelTwo -> playOnceDrawable(carLottie, 37, 42, nextAction = PrimaryRaceStateEmitter(done, this@NewRacingCarView))
				State.LevelThree -> playOnceDrawable(carLottie, 37, 42, nextAction = PrimaryRaceFinishEmitter(done, this@NewRacingCarView))
				State.LevelFour -> playOnceDrawable(carLottie, 37, 42, nextAction = PrimaryStageFourDelayedEmitter(this@NewRacingCarView, done))
				State.LevelFive -> done(this)
				State.LevelSix -> playOnceDrawable(carLottie, 37, 42, nextAction = PrimaryStageSixDelayedEmitter(this@NewRacingCarView, done))
				State.LevelSeven -> playOnceDrawable(carLottie, 37, 42, nextAction = PrimaryStageSevenDelayedEmitter(this@NewRacingCarView, done))
				else -> {}
			}
		}
	}

	inner class CarLevelSix : ICar {
		init {
			playLoopDrawable(carLottie, 10, 36, running)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				State.LevelOne -> playOnceDrawable(carLottie, 37, 44, nextAction = CarStateBAction(done, this@NewRacingCarView))
				State.LevelTwo -> playOnceDrawable(carLottie, 37, 44, nextAction = CarStateCAction(done, this@NewRacingCarView))
				State.LevelThree -> playOnceDrawable(carLottie, 37, 44, nextAction = CarStateDAction(done, this@NewRacingCarView))
				State.LevelFour -> playOnceDrawable(carLottie, 37, 44, nextAction = LaunchStageFour(this@NewRacingCarView, done))
				State.LevelFive -> playOnceDrawable(carLottie, 37, 44, nextAction = LaunchStageFiveAlt(this@NewRacingCarView, done))
				State.LevelSix -> done(this)
				State.LevelSeven -> playOnceDrawable(carLottie, 37, 44, nextAction = LaunchStageSeven(this@NewRacingCarView, done))
				else -> {}
			}
		}

	}

	inner class CarLevelSeven : ICar {
		init {
			playLoopDrawable(carLottie, 10, 36, running)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				State.LevelOne -> playOnceDrawable(carLottie, 37, 44, nextAction = QuaternaryRaceStartEmitter(done, this@NewRacingCarView))
				State.LevelTwo -> playOnceDrawable(carLottie, 37, 44, nextAction = QuaternaryRaceStateEmitter(done, this@NewRacingCarView))
				State.LevelThree -> playOnceDrawable(carLottie, 37, 44, nextAction = QuaternaryRaceFinishEmitter(done, this@NewRacingCarView))
				State.LevelFour -> playOnceDrawable(carLottie, 37, 44, nextAction = QuaternaryStageFourDelayedEmitter(this@NewRacingCarView, done))
				State.LevelFive -> playOnceDrawable(carLottie, 37, 44, nextAction = LaunchStageFive(this@NewRacingCarView, done))
				State.LevelSix -> playOnceDrawable(carLottie, 37, 44, nextAction = LaunchStageSix(this@NewRacingCarView, done))
				State.LevelSeven -> done(this)
				else -> {}
			}
		}
	}

	// Redraw the view on every frame of the Lottie animation
	override fun invalidateDrawable(drawable: Drawable) {
		invalidate()
	}

	override fun onDraw(canvas: Canvas) {
		// The save and restore undo the translate even if draw throws, so nothing drawn later is
		// shifted.
		if (curLevel in 1..5) {
			val saveCount = canvas.save()
			canvas.translate(50f, 0f)
			try {
				carLottie.draw(canvas)
			} finally {
				canvas.restoreToCount(saveCount)
			}
		} else if (curLevel in 6..7) {
			carLottie.draw(canvas)
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// resolveSize keeps the preferred dp sizes unless the parent's measure spec limits or
		// fixes them.
		val width = View.resolveSize(DensityUtils.dpToPxInt(context, 100f), widthMeasureSpec)
		val height = View.resolveSize(DensityUtils.dpToPxInt(context, 133.3f), heightMeasureSpec)
		setMeasuredDimension(width, height)
	}

	fun pause() {
		if (!running) return
		running = false
		// During a transition, the drawable keeps playing its frames even when paused. Only
		// running changes, and that affects the next initLevel or loop start.
		if (!loading) {
			carLottie.pauseAnimation()
		}
	}

	fun resume() {
		if (running) return
		running = true
		if (!loading) {
			carLottie.playAnimation()
		}
	}

}
