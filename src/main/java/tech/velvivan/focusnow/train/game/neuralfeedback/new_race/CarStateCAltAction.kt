package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateCAltAction(
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Reports CarLevelFive at once, the same target as CarStateCGroupAction.
     */
    override fun invoke() {
        onState(view.CarLevelFive())
    }
}
