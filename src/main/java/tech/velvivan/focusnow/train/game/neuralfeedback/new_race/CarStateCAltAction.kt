package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateCAltAction(
    private val onState: (NewRacingCarView.CarStateH) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Reports CarStateA at once, the same target as CarStateCGroupAction.
     */
    override fun invoke() {
        onState(view.CarStateA())
    }
}
