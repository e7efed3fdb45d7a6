package app.train.game

import app.domain.repository.TrainPlanRepository
import app.domain.repository.trainLocalIndex
import app.focus.attention.HeadbandSession
import app.focus.attention.TrainTaskViewModel
import app.observable.ValueHolder
import tech.velvivan.focusnow.train.game.component.ObservingGameItemView

/**
 * Observing game: nine cells show the same figure (shape, colour and pattern) except one that
 * differs in a single trait; the player picks the odd one. The game runs for the item's duration
 * of started time; the screen counts round seconds on each tick of the clock and times a round
 * out at ten.
 */
class ObservingGameViewModel(private val trainPlanRepository: TrainPlanRepository) :
    TrainTaskViewModel(trainPlanRepository) {

    /** ENTRY varies shape or colour only; BASIC may vary the pattern too. */
    enum class Level { ENTRY, BASIC }

    // The fourth character from the end of the item's local index selects the difficulty
    val level: Level by lazy {
        val index = trainPlanRepository.trainLocalIndex
        if (index[index.length - 4] == '2') Level.BASIC else Level.ENTRY
    }

    private val items = ValueHolder<List<ObservingGameItemView.ViewProperty>>()

    private var round = 0
    private var roundCounting = false
    private var oddIndex = -1
    private var oddProperty: ObservingGameItemView.ViewProperty? = null

    init {
        bindSession()
    }

    /** The time left, once a second while the game runs. */
    fun getHintSubject() = timeText

    fun getScore() = rewardCount

    fun getCoinCount() = points

    fun getItems() = items

    fun isRunning() = state == HeadbandSession.SessionState.Started

    /** A new grid: one cell, picked at random, differs from the others in one trait. */
    fun startRound() {
        val shapes = ShapesProvider()
        val colors = ColorsProvider()
        val patterns = PatternsProvider()
        val random = RandomProvider()
        val shape = shapes[random.nextInt(shapes.size)]
        val color = colors[random.nextInt(colors.size)]
        val pattern = patterns[random.nextInt(patterns.size)]
        val base = ObservingGameItemView.ViewProperty(pattern.value, shape.imageResource, color.argb)
        val traits = if (level == Level.BASIC) 3 else 2
        val odd = when (random.nextInt(traits)) {
            0 -> ObservingGameItemView.ViewProperty(pattern.value, (shapes - shape).random().imageResource, color.argb)
            1 -> ObservingGameItemView.ViewProperty(pattern.value, shape.imageResource, (colors - color).random().argb)
            else -> ObservingGameItemView.ViewProperty((patterns - pattern).random().value, shape.imageResource, color.argb)
        }
        oddIndex = random.nextInt(CELL_COUNT)
        oddProperty = odd
        round = 0
        roundCounting = true
        items.setValue(List(CELL_COUNT) { if (it == oddIndex) odd else base })
    }

    /** The odd cell's position and what it shows. */
    fun getCorrectIndex(): Pair<Int, ObservingGameItemView.ViewProperty?> = oddIndex to oddProperty

    /** Called on each clock tick the screen sees: counts a second of the running round. */
    fun updateState() {
        if (roundCounting && state == HeadbandSession.SessionState.Started) round++
    }

    fun getRound() = round

    /** No more round seconds are counted until the next round starts. */
    fun pauseGame() {
        roundCounting = false
    }

    fun stopRoundTimer() {
        roundCounting = false
        round = 0
    }

    fun clearSelection() {
        oddIndex = -1
        oddProperty = null
    }

    fun setAnswering(correct: Boolean) = countAnswer(correct)

    fun addScore() {
        rewardCount.setValue(rewardCount.requireValue() + 1)
    }

    companion object {
        const val CELL_COUNT = 9
    }
}
