/*
 * Animates one character column of rolling text. The column holds a list of characters to pass
 * through, an index into that list and a vertical scroll offset. createState sets the index and
 * offset for each animation frame. draw then paints the characters around currentIndex, each
 * shifted by manager.step. updateChars swaps in a new list and moves the old offset into
 * lastOffset, so the following frames can fade it out. Widths come from manager.measure and feed
 * maxWidth.
 */
package app.widget.rolling

import android.graphics.Canvas
import android.graphics.Paint
import tech.velvivan.focusnow.component.rolingtextview.PreviousProgress
import tech.velvivan.focusnow.component.rolingtextview.strategy.Direction
import kotlin.math.max

/**
 * 滚动文本中的单个字符列，负责测量字符宽度、计算滚动偏移并绘制字符
 */
class RollingCharColumn(
    private val manager: RollingTextManager,
    private val textPaint: Paint,
    var changeCharList: List<Char>,
    var direction: Direction
) {
    companion object {
        /**
         * Canvas.drawText needs a char array, so this wraps the single entry at index and ignores
         * the lambda's i.
         */
        private fun getCharsAt(column: RollingCharColumn, index: Int): CharArray =
            CharArray(1) { i -> column.changeCharList[index] }

        //绘制指定索引处的字符，索引越界或为空字符时跳过
        private fun drawChar(column: RollingCharColumn, canvas: Canvas, index: Int, y: Float) {
            // draw passes currentIndex-1 and currentIndex+1, so at either end of the list this
            // check skips the missing neighbour instead of throwing.
            if (index >= 0 && index < column.changeCharList.size) {
                // Char.MIN_VALUE marks an empty slot in the list, and nothing is drawn for it.
                if (column.changeCharList[index] != Char.MIN_VALUE) {
                    canvas.drawText(getCharsAt(column, index), 0, 1, 0.0f, y, column.textPaint)
                }
            }
        }
    }

    private var currentChar: Char = Char.MIN_VALUE
    private var currentIndex: Int = 0
    private var scrollOffset: Double = 0.0
    /**
     * Holds the scrollOffset from before the last updateChars, so createState can blend it out.
     */
    private var lastOffset: Double = 0.0

    //首个交换的字符内容
    private var startChar: Char = Char.MIN_VALUE
    private var startCharWidth = 0.0f

    //最后交换的字符内容
    private var endChar: Char = Char.MIN_VALUE

    //最后交换字符的像素数
    private var endCharWidth = 0.0f

    var maxWidth = 0.0f

    private var lastCharWidth = 0.0f
    private var firstCharWidth = 0.0f

    init {
        initialize()
    }

    /**
     * 初始化属性
     */
    private fun initialize() {
        // A list with fewer than two entries has nothing to roll through, so the current char is
        // set straight to its first entry, or to Char.MIN_VALUE if the list is empty.
        if (changeCharList.size < 2) setCurrentChar(getStartChar())

        //首个交换的字符内容
        startChar = changeCharList.firstOrNull { it != Char.MIN_VALUE } ?: Char.MIN_VALUE

        //首个非空字符的像素宽度
        startCharWidth = manager.measure(startChar, textPaint)

        //最后交换的字符内容
        endChar = changeCharList.lastOrNull { it != Char.MIN_VALUE } ?: Char.MIN_VALUE

        //最后一个非空字符的像素宽度
        endCharWidth = manager.measure(endChar, textPaint)

        //更新首尾字符宽度及最大宽度
        updateWidths()
    }

    private fun setCurrentChar(char: Char) = char.let { currentChar = it }

    /**
     * 绘制对象
     * 依次绘制后一个，当前，前一个三个字符
     *
     * @param canvas 主画布
     */
    fun draw(canvas: Canvas) {
        // With step 40, direction.value 1 and offset 10, the next char is drawn at -30, the
        // current one at 10 and the previous one at 50.
        drawChar(
            this,
            canvas,
            currentIndex + 1,
            scrollOffset.toFloat() - manager.step * direction.value
        ) //绘制后一个字符
        drawChar(
            this,
            canvas,
            currentIndex,
            scrollOffset.toFloat()
        ) //绘制当前字符
        drawChar(
            this,
            canvas,
            currentIndex - 1,
            scrollOffset.toFloat() + manager.step * direction.value
        ) //绘制前一个字符
    }

    /**
     * 获取当前字符
     */
    fun getCurrentChar(): Char {
        return currentChar
    }

    /**
     * 获取当前字符索引
     */
    fun getCurrentIndex(): Int {
        return currentIndex
    }

    fun setCurrentIndex(index: Int) {
        currentIndex = index
    }

    /**
     * 获取字符列表的最后一项，列表少于两项时返回空字符
     */
    fun getEndChar(): Char {
        return if (changeCharList.size < 2) {
            Char.MIN_VALUE
        } else {
            changeCharList.last()
        }
    }

    /**
     * 获取字符列表的第一项，列表为空时返回空字符
     */
    fun getStartChar(): Char {
        return if (changeCharList.isEmpty()) {
            Char.MIN_VALUE
        } else {
            changeCharList.first()
        }
    }

    /**
     * 更新首尾字符的宽度及最大宽度
     */
    fun updateWidths() {
        lastCharWidth = manager.measure(getEndChar(), textPaint)
        firstCharWidth = manager.measure(getStartChar(), textPaint)
        // For a list shorter than two entries, getEndChar gives Char.MIN_VALUE, so lastCharWidth
        // is that char's measured width.
        maxWidth = max(lastCharWidth, startCharWidth)
    }

    fun reset() {
        setCurrentChar(getStartChar())
        scrollOffset = 0.0
        lastOffset = 0.0
    }

    /**
     * 按动画进度更新当前状态并返回
     *
     * @param newCharIndex 获取当前新的字符索引
     * @param percent      过渡百分比
     * @param accuracy     过渡进度，用于插值宽度与上次偏移
     * @return 当前状态
     */
    fun createState(newCharIndex: Int, percent: Double, accuracy: Double): PreviousProgress {
        currentIndex = newCharIndex
        // newCharIndex must lie within changeCharList, or this lookup throws.
        setCurrentChar(changeCharList[currentIndex])
        // For example, with lastOffset 20, accuracy 0.25, percent 0.5, step 40 and direction.value
        // 1, the offset is 20*0.75 + 0.5*40 = 35. The old offset's share reaches zero when
        // accuracy is 1.
        scrollOffset = lastOffset * (1.0 - accuracy) + percent * manager.step * direction.value
        // Width moves linearly from startCharWidth to endCharWidth. With widths 10 and 30 at
        // accuracy 0.5, maxWidth is 20.
        maxWidth = startCharWidth + (endCharWidth - startCharWidth) * accuracy.toFloat()
        return PreviousProgress(currentIndex, percent, accuracy, currentChar, maxWidth)
    }

    /**
     * 更新字符
     *
     * @param charList 字符更新列表
     * @param dir 旋转动画的方向
     */
    fun updateChars(charList: List<Char>, dir: Direction) {
        changeCharList = charList
        direction = dir
        //这里需要调用initialize()
        initialize()
        currentIndex = 0
        // scrollOffset has to be copied here before the next line clears it, or the carried-over
        // offset would be lost.
        lastOffset = scrollOffset
        scrollOffset = 0.0
    }
}
