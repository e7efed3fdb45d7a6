package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateCGroupAction(
    private val onState: (NewRacingCarView.CarStateH) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Reports CarStateA at once, which the stage 5 launches reach after animating.
     */
    override fun invoke() {
        onState(view.CarStateA())
    }
}
