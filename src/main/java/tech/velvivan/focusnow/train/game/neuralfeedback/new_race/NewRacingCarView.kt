package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import app.android.common.lottie.playLoopDrawable
import app.android.common.lottie.playSegment
import app.train.racecar.RacecarSoundManager
import app.android.ui.DensityUtils
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieDrawable

class NewRacingCarView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

	enum class State {
		LevelOne, LevelTwo, LevelThree, LevelFour, LevelFive, LevelSix, LevelSeven;
	}

	interface ICar {
		fun switchState(state: State, done: (ICar) -> Unit)
	}

	private var running = false
	private var loading = false

	private val compositions: Array<LottieComposition> by lazy(CarAnimationLoader(context))
	private val imageAssets: List<String> by lazy(CarImagePaths)

	private var scale = 1f
	private val carLottie by lazy {
		LottieDrawable().apply {
			setComposition(compositions[0])
			this@NewRacingCarView.scale = DensityUtils.dpToPx(context, 66.67f) / composition.bounds.width()
			setScale(this@NewRacingCarView.scale)
			setImagesAssetsFolder(imageAssets[0])
			// Setting the view as callback routes frame updates to invalidateDrawable.
			callback = this@NewRacingCarView
		}
	}

	var attention = 50f
		set(value) {
			// Equal values are ignored, so repeated readings do not start a check.
			if (field != value) {
				field = value
				checkState()
			}
		}
	private var curLevel = 1
	/**
	 * This must stay below the delegates and counters it depends on. Its init calls initLevel(1)
	 * during construction, which reads compositions, imageAssets and carLottie.
	 */
	private var carState: ICar = CarLevelOne()

	// Maps the attention value to the car level it should show
	private fun checkCurrentAction(): State {
		// Upper bounds are exclusive. For example, 55 maps to LevelFour and 80 maps to LevelSeven.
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
		// Attention changes that arrive during a transition are not queued. The recheck after the
		// transition picks up the latest value instead.
		if (loading || !isAttachedToWindow) return
		loading = true
		// The callback receives the car for the reached state. If it differs from the current one,
		// the new car is kept and the check runs again, because attention may have moved on while
		// the transition played.
		carState.switchState(checkCurrentAction()) {
			loading = false
			if (isAttachedToWindow && carState != it) {
				carState = it
				checkState()
			}
		}
	}

	/**
	 * Entering level 4 or 5 also plays that level's sound.
	 */
	private fun initLevel(level: Int) {
		if (level == 4) {
			RacecarSoundManager.getInstance().run {
				playLevel4()
			}
		} else if (level == 5) {
			RacecarSoundManager.getInstance().run {
				playLevel5()
			}
		}
		curLevel = level
		// compositions and imageAssets are indexed by level - 1, so both need at least seven
		// entries.
		carLottie.setComposition(compositions[level-1])
		carLottie.setImagesAssetsFolder(imageAssets[level-1])
		// Levels 1–5 are scaled to 66.67dp wide and levels 6–7 to 100dp. For example, a 200px-wide
		// composition at density 3 gets scale 1.0 for levels 1–5 and 1.5 for levels 6–7.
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
		// While paused, only the composition and scale are prepared. resume() starts playback
		// later.
		if (running) {
			carLottie.playAnimation()
		}
	}

	inner class CarLevelOne : ICar {
		init {
			initLevel(1)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				State.LevelOne -> done(this)
				State.LevelTwo -> done(CarLevelTwo())
				State.LevelThree -> done(CarLevelThree())
				// Moving to levels 4–7 first swaps in that level's composition, then plays its
				// intro frames 0–9. The action passed in reports the new car.
				State.LevelFour -> {
					initLevel(4)
					carLottie.playSegment(0, 9, action = TertiaryRaceStartEmitter(done, this@NewRacingCarView))
				}
				State.LevelFive -> {
					initLevel(5)
					carLottie.playSegment(0, 9, action = TertiaryRaceStateEmitter(done, this@NewRacingCarView))
				}
				State.LevelSix -> {
					initLevel(6)
					carLottie.playSegment(0, 9, action = TertiaryRaceFinishEmitter(done, this@NewRacingCarView))
				}
				State.LevelSeven -> {
					initLevel(7)
					carLottie.playSegment(0, 9, action = TertiaryRaceLapEmitter(done, this@NewRacingCarView))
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
					carLottie.playSegment(0, 9, action = CarStateBGroupAction(done, this@NewRacingCarView))
				}
				State.LevelFive -> {
					initLevel(5)
					carLottie.playSegment(0, 9, action = CarStateCGroupAction(done, this@NewRacingCarView))
				}
				State.LevelSix -> {
					initLevel(6)
					carLottie.playSegment(0, 9, action = CarStateDGroupAction(done, this@NewRacingCarView))
				}
				State.LevelSeven -> {
					initLevel(7)
					carLottie.playSegment(0, 9, action = CarStateEGroupAction(done, this@NewRacingCarView))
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
					carLottie.playSegment(0, 9, action = CarStateBAltAction(done, this@NewRacingCarView))
				}
				State.LevelFive -> {
					initLevel(5)
					carLottie.playSegment(0, 9, action = CarStateCAltAction(done, this@NewRacingCarView))
				}
				State.LevelSix -> {
					initLevel(6)
					carLottie.playSegment(0, 9, action = CarStateDAltAction(done, this@NewRacingCarView))
				}
				State.LevelSeven -> {
					initLevel(7)
					carLottie.playSegment(0, 9, action = CarStateEAltAction(done, this@NewRacingCarView))
				}
				else -> {}
			}
		}
	}

	inner class CarLevelFour : ICar {
		/**
		 * Levels 4–7 loop frames 10–36 and start playing only if the view is running.
		 */
		init {
			carLottie.playLoopDrawable(10, 36, running)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				// Leaving this level plays the outro frames 37–42 before the action reports the
				// target car. Levels 6–7 use 37–44.
				State.LevelOne -> carLottie.playSegment(37, 42, action = SecondaryRaceStartEmitter(done, this@NewRacingCarView))
				State.LevelTwo -> carLottie.playSegment(37, 42, action = SecondaryRaceStateEmitter(done, this@NewRacingCarView))
				State.LevelThree -> carLottie.playSegment(37, 42, action = SecondaryRaceFinishEmitter(done, this@NewRacingCarView))
				State.LevelFour -> done(this)
				State.LevelFive -> carLottie.playSegment(37, 42, action = SecondaryStageFourDelayedEmitter(this@NewRacingCarView, done))
				State.LevelSix -> carLottie.playSegment(37, 42, action = SecondaryStageSixDelayedEmitter(this@NewRacingCarView, done))
				State.LevelSeven -> carLottie.playSegment(37, 42, action = SecondaryStageSevenDelayedEmitter(this@NewRacingCarView, done))
				else -> {}
			}
		}
	}

	inner class CarLevelFive : ICar {
		init {
			carLottie.playLoopDrawable(10, 36, running)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				State.LevelOne -> carLottie.playSegment(37, 42, action = PrimaryRaceStartEmitter(done, this@NewRacingCarView))
				State.LevelTwo -> carLottie.playSegment(37, 42, action = PrimaryRaceStateEmitter(done, this@NewRacingCarView))
				State.LevelThree -> carLottie.playSegment(37, 42, action = PrimaryRaceFinishEmitter(done, this@NewRacingCarView))
				State.LevelFour -> carLottie.playSegment(37, 42, action = PrimaryStageFourDelayedEmitter(this@NewRacingCarView, done))
				State.LevelFive -> done(this)
				State.LevelSix -> carLottie.playSegment(37, 42, action = PrimaryStageSixDelayedEmitter(this@NewRacingCarView, done))
				State.LevelSeven -> carLottie.playSegment(37, 42, action = PrimaryStageSevenDelayedEmitter(this@NewRacingCarView, done))
				else -> {}
			}
		}
	}

	inner class CarLevelSix : ICar {
		init {
			carLottie.playLoopDrawable(10, 36, running)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				State.LevelOne -> carLottie.playSegment(37, 44, action = CarStateBAction(done, this@NewRacingCarView))
				State.LevelTwo -> carLottie.playSegment(37, 44, action = CarStateCAction(done, this@NewRacingCarView))
				State.LevelThree -> carLottie.playSegment(37, 44, action = CarStateDAction(done, this@NewRacingCarView))
				State.LevelFour -> carLottie.playSegment(37, 44, action = LaunchStageFour(this@NewRacingCarView, done))
				State.LevelFive -> carLottie.playSegment(37, 44, action = LaunchStageFiveAlt(this@NewRacingCarView, done))
				State.LevelSix -> done(this)
				State.LevelSeven -> carLottie.playSegment(37, 44, action = LaunchStageSeven(this@NewRacingCarView, done))
				else -> {}
			}
		}

	}

	inner class CarLevelSeven : ICar {
		init {
			carLottie.playLoopDrawable(10, 36, running)
		}
		override fun switchState(state: State, done: (ICar) -> Unit) {
			when (state) {
				State.LevelOne -> carLottie.playSegment(37, 44, action = QuaternaryRaceStartEmitter(done, this@NewRacingCarView))
				State.LevelTwo -> carLottie.playSegment(37, 44, action = QuaternaryRaceStateEmitter(done, this@NewRacingCarView))
				State.LevelThree -> carLottie.playSegment(37, 44, action = QuaternaryRaceFinishEmitter(done, this@NewRacingCarView))
				State.LevelFour -> carLottie.playSegment(37, 44, action = QuaternaryStageFourDelayedEmitter(this@NewRacingCarView, done))
				State.LevelFive -> carLottie.playSegment(37, 44, action = LaunchStageFive(this@NewRacingCarView, done))
				State.LevelSix -> carLottie.playSegment(37, 44, action = LaunchStageSix(this@NewRacingCarView, done))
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
		// Levels 1–5 are shifted 50px, not 50dp. At density 3 that is about 16.7dp, half the
		// 33.3dp gap between the 66.67dp car and the 100dp view.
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
		// resolveSize keeps the default 100dp × 133.3dp unless the parent's spec limits it.
		val width = View.resolveSize(DensityUtils.dpToPxInt(context, 100f), widthMeasureSpec)
		val height = View.resolveSize(DensityUtils.dpToPxInt(context, 133.3f), heightMeasureSpec)
		setMeasuredDimension(width, height)
	}

	fun pause() {
		if (!running) return
		running = false
		// During a transition the segment keeps playing. Once the new level is set up, running
		// decides whether its loop starts.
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
