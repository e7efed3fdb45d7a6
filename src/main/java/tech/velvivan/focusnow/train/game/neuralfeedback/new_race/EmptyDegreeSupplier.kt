package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

/**
 *  Degrees left empty at each end of the 180-degree progress arc.
 */
object EmptyDegreeSupplier : () -> Float {
    /**
     * One degree per end leaves 178 degrees for values 0..100.
     */
    override fun invoke(): Float = 1f
}
