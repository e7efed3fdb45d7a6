/*
 * Runs a timed image game over a headband session: each question shows one of five drawable
 * images, and once two images are in history the next one either repeats the image from two
 * questions back or is a different one. Session state changes start or pause one rest timer and
 * keep the time it has left across pauses. When the timer fires, it records an unpressed answer or
 * advances. Answers change rewardCount and go out on answerStream, images go out on imageStream,
 * and both streams complete when the session reaches Done.
 */
package app.train.game

import app.android.ui.addTo as bindTo
import app.domain.repository.TrainPlanRepository
import app.domain.repository.trainLocalIndex
import app.focus.attention.HeadbandSession
import app.focus.attention.TrainTaskViewModel
import app.focus.attention.observeTaskState as observeSessionState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import tech.velvivan.focusnow.R
import java.util.LinkedList
import java.util.Random
import java.util.concurrent.TimeUnit

class SustainGameViewModel(private val trainPlanRepository: TrainPlanRepository) :
    TrainTaskViewModel(trainPlanRepository) {

    enum class ImageCategory {
        Shape,
        Face,
        Animal
    }

    /**
     * Read once from trainLocalIndex, which needs at least four characters: "x1002" gives Shape
     * because the fourth character from the end is '1', "x2001" gives Face, and "x2002" gives
     * Animal.
     */
    val category: ImageCategory by lazy {
        val levelString = trainPlanRepository.trainLocalIndex
        if (levelString[levelString.length - 4] == '1') ImageCategory.Shape else when (levelString.substring(
            levelString.length - 2, levelString.length
        )) {
            "01" -> ImageCategory.Face
            else -> ImageCategory.Animal
        }
    }

    /**
     * True when the current image repeats the one from two questions back. It is set only on
     * answerable picks.
     */
    var shuffled: Boolean = false
        private set

    val answerable: Boolean
        get() = canAnswer && state == HeadbandSession.SessionState.Started

    val answerStream: Observable<Boolean>
        get() = answerSubject

    val imageStream: Observable<Int>
        get() = imageSubject

    private val imageIds by lazy {
        when (category) {
            ImageCategory.Shape -> listOf(
                R.drawable.focus_sustain_star,
                R.drawable.focus_sustain_hexagon,
                R.drawable.focus_sustain_triangle,
                R.drawable.focus_sustain_circle,
                R.drawable.focus_sustain_drip
            )
            ImageCategory.Face -> listOf(
                R.drawable.focus_sustain_person1,
                R.drawable.focus_sustain_person2,
                R.drawable.focus_sustain_person3,
                R.drawable.focus_sustain_person4,
                R.drawable.focus_sustain_person5
            )
            ImageCategory.Animal -> listOf(
                R.drawable.focus_sustain_goose,
                R.drawable.focus_sustain_lion,
                R.drawable.focus_sustain_wolf,
                R.drawable.focus_sustain_peacock,
                R.drawable.focus_sustain_cattle
            )
        }
    }

    /**
     * Holds the last two image ids, oldest first. Each answerable pick polls one id and offers
     * one, so the size stays at two.
     */
    private val recentImages = LinkedList<Int>()

    private val imageSubject: PublishSubject<Int> = PublishSubject.create()

    private val answerSubject: PublishSubject<Boolean> = PublishSubject.create()

    /**
     * Zero means no image has been chosen yet, and getCurrentImage relies on that.
     */
    private var currentImage: Int = 0

    private var canAnswer: Boolean = false

    private val restTimerDisposables: CompositeDisposable = CompositeDisposable()

    private var startTime: Long = 0

    val requiredStreak: Int = 2

    private val restTimeMs: Long = 3 * 1000

    /**
     * Milliseconds left on the current question's timer. It is reset to restTimeMs for each
     * question and shrunk when the session pauses.
     */
    private var restTime: Long = restTimeMs

    init {
        bindSession()

        observeSessionState({
            // resume the rest timer, or keep the time it has left
            when (it) {
                HeadbandSession.SessionState.Started -> scheduleRestTimer()
                // If 1200 ms passed since the timer was scheduled, 3000 becomes 1800, and the next
                // Started schedules an 1800 ms timer.
                HeadbandSession.SessionState.Paused, HeadbandSession.SessionState.Done, HeadbandSession.SessionState.Released -> {
                    restTimerDisposables.clear();
                    val endTime = System.currentTimeMillis()
                    val elapsed = endTime - startTime
                    if (elapsed < restTime) {
                        restTime = if (restTime - elapsed > 0) restTime - elapsed else 0
                    }

                }
                else -> {
                }
            }
            if (it == HeadbandSession.SessionState.Done) {
                imageSubject.onComplete()
                answerSubject.onComplete()
            }
        });
    }

    /**
     * Clearing first keeps at most one timer pending, and startTime marks when this run began so a
     * pause can measure elapsed time.
     */
    private fun scheduleRestTimer() {
        restTimerDisposables.clear()
        startTime = System.currentTimeMillis()
        val s = Observable.timer(restTime, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onRestTimerTick)
        s.bindTo(restTimerDisposables, disposables)
    }

    /**
     * While answerable, a timeout counts as not pressed and lowers rewardCount by one. During
     * warm-up it only advances.
     */
    private fun onRestTimerTick(it: Long) {
        if (this.answerable) {
            this.answer(false)
        } else {
            nextQuestion()
        }
    }

    private fun pickNextImage() {
        // canAnswer is never reset, so after the history first reaches two entries every later
        // pick is answerable while the session is Started.
        if (recentImages.size == 2) this.canAnswer = true

        if (this.answerable) {
            // either repeat the image shown two steps back or show a different one
            currentImage = recentImages.poll()
            shuffled = Random().nextBoolean()
            if (!shuffled) {
                val leftImages = this.imageIds - listOf(currentImage)
                currentImage = leftImages.random()
            }
            imageSubject.onNext(currentImage)
            recentImages.offer(currentImage)
        } else {
            currentImage = this.imageIds.random()
            imageSubject.onNext(currentImage)
            recentImages.offer(currentImage)
        }
    }

    private fun nextQuestion() {
        // The image is picked before the timer is reset and rescheduled, so each question gets the
        // full 3000 ms.
        pickNextImage()
        restTime = restTimeMs
        scheduleRestTimer()
    }

    fun answer(pressed: Boolean) {
        // Presses during warm-up or while the session is not Started are ignored. Otherwise
        // pressed adds one to rewardCount and unpressed subtracts one.
        if (!this.answerable) return
        rewardCount.set(rewardCount.get() + if (pressed) 1 else -1)
        answerSubject.onNext(pressed)
        nextQuestion()
    }

    fun getCurrentImage(): Int {
        // The first call seeds the history with one random image, replacing any old entries. Later
        // calls return the current image unchanged.
        if (currentImage == 0) {
            val id = this.imageIds.random()
            recentImages.clear()
            recentImages.offer(id)
            currentImage = id
        }
        return currentImage
    }
}
