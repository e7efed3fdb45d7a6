/*
 * Runs a color round where the right answer is the color shown in answerColorValue, while
 * answerText is drawn separately and may name another color. The item's difficulty sets how many
 * colors play. The init block fills the word and color lists before the first round, and each
 * initRound reshuffles the button colors and picks a new answer, which checkAnswer then scores
 * against rewardCount.
 */
package app.train.game

import app.domain.repository.TrainPlanRepository
import app.domain.repository.trainLocalIndex
import app.focus.attention.TrainTaskViewModel
import app.observable.ValueHolder

class ColorSequenceViewModel(private val trainPlanRepository: TrainPlanRepository) : TrainTaskViewModel(trainPlanRepository) {

    enum class ColorMode(val colors: Collection<AnswerColor>) {
        ENTRY(listOf(AnswerColor.RED, AnswerColor.BLUE)),
        BASIC(listOf(AnswerColor.RED, AnswerColor.BLUE, AnswerColor.YELLOW))
    }

    enum class AnswerColor(val argb: Int, val label: String, val englishName: String) {
        RED(0xFFFA5600.toInt(), "红", "RED"),
        YELLOW(0xFFFFDB49.toInt(), "黄", "YELLOW"),
        BLUE(0xFF5E8FFF.toInt(), "蓝", "BLUE")
    }

    // The fourth character from the end of the item's local index selects the difficulty
    val mode by lazy {
        val localIndex = trainPlanRepository.currentTrainItem!!.localIndex
        val isBasicIndex = localIndex[localIndex.length - 4] == '2'
        return@lazy ValueHolder<ColorMode>(if (isBasicIndex) ColorMode.BASIC else ColorMode.ENTRY)
    }

    val isIndex01 by lazy {
        val localIndex = trainPlanRepository.trainLocalIndex
        val index = localIndex.substring(localIndex.length - 2,
          localIndex.length)
        index == "01"
    }

    /**
     * Holds the ARGB values of the active mode's colors; initRound shuffles a copy into the button
     * slots.
     */
    private lateinit var btnColorSequence: java.util.ArrayList<Int>

    val answerText = ValueHolder("")
    val answerColorValue = ValueHolder(0)
    val redButtonColor = ValueHolder(AnswerColor.RED.argb)
    val yellowButtonColor = ValueHolder(AnswerColor.YELLOW.argb)
    val blueButtonColor = ValueHolder(AnswerColor.BLUE.argb)

    lateinit var correctAnswer: AnswerColor
        private set

    /**
     * A wrong answer lowers the count by one but never below zero.
     */
    fun checkAnswer(ansColor: AnswerColor): Boolean {
        val correct = ansColor == correctAnswer
        rewardCount.requireValue().let {
            rewardCount.set(
                when (correct) {
                    true -> it + 1
                    else -> {
                        if (it > 0) it.dec() else it
                    }
                }
            )
        }
        return correct
    }

    init {
        bindSession()
        // populateButtons has to run first, since initRound reads the lateinit textStrings and
        // btnColorSequence.
        populateButtons(mode.requireValue(), isIndex01)
        initRound()
    }

    private lateinit var textStrings: Collection<String>

    private fun populateButtons(colorMode: ColorMode, isIndex01: Boolean) {
        val strs = arrayListOf<String>()
        val argbs = arrayListOf<Int>()
        mode.set(colorMode)
        mode.requireValue().colors.forEach {
            // Items whose local index ends in 01 show the localized label; others show the English
            // name.
            strs += (if (isIndex01) it.label else it.englishName)
            argbs += it.argb
        }
        textStrings = strs
        btnColorSequence = argbs
    }

    fun initRound() {
        // The text is picked independently of the answer, so in entry mode the word names the
        // answer color only when both draws agree.
        val correct = mode.requireValue().colors.random()
        val str = textStrings.random()
        // Button colors are assigned in random order each round
        val argbs = btnColorSequence.shuffled()
        // The slots named red, blue and yellow hold whatever colors the shuffle placed there; in
        // entry mode only the first two take part and yellow falls back to its own color.
        redButtonColor.set(argbs[0])
        blueButtonColor.set(argbs[1])
        if (mode.requireValue() != ColorMode.ENTRY && argbs.size >= ColorMode.ENTRY.colors.size)
            yellowButtonColor.set(argbs[2])
        else
            yellowButtonColor.set(AnswerColor.YELLOW.argb)
        answerColorValue.set(correct.argb)
        answerText.set(str)
        correctAnswer = correct
    }

    override fun release() {
        super.release()
        disposables.clear()
    }
}
