package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateBAltAction(
    private val onState: (NewRacingCarView.CarStateH) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Reports CarStateB at once, the same target as CarStateBGroupAction.
     */
    override fun invoke() {
        onState(view.CarStateB())
    }
}
