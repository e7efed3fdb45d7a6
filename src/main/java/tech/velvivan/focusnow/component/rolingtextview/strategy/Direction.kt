package tech.velvivan.focusnow.component.rolingtextview.strategy

/**
 * Which way a column rolls: with DOWN the next character comes in from above, with UP from below.
 * value is the sign applied to the column's scroll offset.
 */
enum class Direction(val value: Int) {
    SCROLL_UP(-1),
    SCROLL_DOWN(1)
}
