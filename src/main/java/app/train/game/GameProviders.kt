package app.train.game

import tech.velvivan.focusnow.R

/**
 * What the observing game draws in a cell: a shape in a colour, laid out in one of the patterns
 * of a 3x3 grid (positions 0 to 8, row by row).
 */
object GameProviders {

    enum class ProviderColor(val argb: Int) {
        RED(0xFFFA5600.toInt()),
        YELLOW(0xFFFFDB49.toInt()),
        GREEN(0xFF5DEDB7.toInt()),
        BLUE(0xFF5E8FFF.toInt())
    }

    /** The grid positions a pattern fills; HALF fills the first two rows only. */
    enum class PatternKind(val value: ArrayList<Int>) {
        HALF(arrayListOf(0, 1, 2, 3, 4, 5)),
        DIAMOND(arrayListOf(1, 3, 4, 5, 7)),
        FULL(arrayListOf(0, 1, 2, 3, 4, 5, 6, 7, 8)),
        HORIZONTAL(arrayListOf(3, 4, 5)),
        VERTICAL(arrayListOf(1, 4, 7))
    }

    enum class ShapeKind(val imageResource: Int) {
        DROP(R.drawable.focus_observing_shape_drop),
        TRIANGLE(R.drawable.focus_observing_shape_triangle),
        HEXAGON(R.drawable.focus_observing_shape_hexagon),
        CIRCLE(R.drawable.focus_observing_shape_circle),
        STAR(R.drawable.focus_observing_shape_star),
        SQUARE(R.drawable.focus_observing_shape_square)
    }
}
