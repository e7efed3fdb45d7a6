/*
 * Runs a color-word round for a training task: pickNextColor shows a color name together with an
 * ink color, and the player judges whether they match. Difficulty, read from the training item's
 * local index, fixes both the pool of names and the pool of ink colors. Answers feed rewardCount
 * through adjustCounter, which never lets it drop below zero.
 */
package app.train.game

import app.common2.getString as getString2
import app.domain.repository.TrainPlanRepository
import app.domain.repository.trainLocalIndex
import app.focus.attention.TrainTaskViewModel
import app.observable.ValueHolder
import kotlin.random.Random
import tech.velvivan.focusnow.R

class ColorRandomViewModel(private val trainPlanRepository: TrainPlanRepository) : TrainTaskViewModel(trainPlanRepository) {

    enum class GameColor(val argb: Int, val label: String) {
        RED(0xFFFA5600.toInt(), getString2(R.string.str_selective_game_color1)),
        YELLOW(0xFFFFDB49.toInt(), getString2(R.string.str_selective_game_color2)),
        GREEN(0xFF5DEDB7.toInt(), getString2(R.string.str_selective_game_color3)),
        BLUE(0xFF5E8FFF.toInt(), getString2(R.string.str_selective_game_color4)),
        PURPLE(0xFF8E6FFF.toInt(), getString2(R.string.str_selective_game_color5)),
        BROWN(0xFF8A5B5B.toInt(), getString2(R.string.str_selective_game_color6))
    }

    val colorName = ValueHolder("")
    val colorValue = ValueHolder(0)
    private var lastIndex: Int = -1
    var randomPick = false
        private set

    // The fourth character from the end of the item's local index selects the difficulty
    val isBasic: Boolean
            by lazy {
                trainPlanRepository.trainLocalIndex
                val index = trainPlanRepository.trainLocalIndex
                index[index.length - 4] == '2'
            }

    val isIndex01
            by lazy {
                val localIndex = trainPlanRepository.trainLocalIndex
                val index = localIndex.substring(localIndex.length - 2,
                  localIndex.length)
                index == "01"
            }

    /**
     * Basic difficulty draws names from four colors, otherwise from three; candidateColors is the
     * first colorCount entries of availableColors.
     */
    val colorCount: Int by lazy {
        when (isBasic) {
            true -> 4
            else -> 3
        }
    }
    /**
     * Ink colors may come from this wider pool, so a mismatched ink can be a color never offered
     * as a name, such as BROWN in basic mode.
     */
    private val availableColors: Array<GameColor>
            by lazy {
                when (isBasic) {
                    true -> arrayOf(
                      GameColor.RED,
                      GameColor.YELLOW,
                      GameColor.GREEN,
                      GameColor.BLUE,
                      GameColor.PURPLE,
                      GameColor.BROWN
                    )
                    else -> arrayOf(
                      GameColor.RED,
                      GameColor.YELLOW,
                      GameColor.GREEN,
                      GameColor.BLUE,
                      GameColor.PURPLE
                    )
                }
            }
    private val candidateColors  //按照难度，选择颜色池
            by lazy { availableColors.copyOfRange(0, colorCount) }

    /**
     * A correct answer adds one and a wrong one takes one away, floored at zero: 0 stays 0, 3
     * becomes 2.
     */
    fun adjustCounter(correct: Boolean) {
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
    }

    init {
        bindSession()
    }

    /**
     * Items whose local index ends in 01 show the localized label; all others show the enum name,
     * such as RED.
     */
    fun GameColor.toLabel(): String
    {
        return when (isIndex01) {
            true -> label
            else -> name
        }
    }

    fun pickNextColor() {
        val rand = Random(System.currentTimeMillis())    //游戏颜色
        // The previously shown color is excluded from the next pick
        val labels = when (lastIndex) {
            -1 -> candidateColors.toList()
            else -> (candidateColors.toList() subtract arrayListOf<GameColor>(availableColors[lastIndex])).toList()
        }
        // Because candidateColors is a prefix of availableColors, lastIndex lines up with both; in
        // basic mode after YELLOW, the draw is from RED, GREEN and BLUE.
        val labelIndex = rand.nextInt(0, labels.size)
        colorName.set(labels[labelIndex].toLabel())
        // True makes the ink match the name; false draws the ink from every other available color,
        // so name and ink then differ.
        randomPick = rand.nextBoolean()
        if (randomPick) {
            colorValue.set(labels[labelIndex].argb)
        } else {
            val argbs = (availableColors subtract arrayListOf(labels[labelIndex])).toList()
            val argbIndex = rand.nextInt(0, argbs.size)
            colorValue.set(argbs[argbIndex].argb)
        }
        // Kept as a position in availableColors so the next call can leave this color out.
        lastIndex = availableColors.indexOf(labels[labelIndex])
    }

    override fun release() {
        super.release()
        disposables.clear()
    }
}
