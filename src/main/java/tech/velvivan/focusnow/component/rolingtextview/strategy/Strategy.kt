package tech.velvivan.focusnow.component.rolingtextview.strategy

/**
 * Decides which characters a column rolls through when its character changes.
 */
interface CharOrderStrategy {
    /**
     * @param source the old character (Char.MIN_VALUE when the column is new)
     * @param target the new character (Char.MIN_VALUE when the column goes away)
     * @param charOrders the orders added with RollingTextView.addCharOrder
     * @return the characters from source to target, and the rolling direction
     */
    fun findCharOrder(source: Char, target: Char, charOrders: List<List<Char>>): Pair<List<Char>, Direction>
}

object Strategy {
    /** Rolls through every character between old and new in their order; others swap directly. */
    fun NormalAnimation(): CharOrderStrategy = NormalStrategy
}

private object NormalStrategy : CharOrderStrategy {
    override fun findCharOrder(source: Char, target: Char, charOrders: List<List<Char>>): Pair<List<Char>, Direction> {
        if (source == target) return listOf(target) to Direction.SCROLL_DOWN
        val order = charOrders.firstOrNull { target in it && (source == Char.MIN_VALUE || source in it) }
            ?: return listOf(source, target) to Direction.SCROLL_DOWN
        val to = order.indexOf(target)
        if (source == Char.MIN_VALUE) return (listOf(source) + order.subList(0, to + 1)) to Direction.SCROLL_DOWN
        val from = order.indexOf(source)
        return if (from < to) {
            order.subList(from, to + 1) to Direction.SCROLL_DOWN
        } else {
            order.subList(to, from + 1).reversed() to Direction.SCROLL_UP
        }
    }
}
