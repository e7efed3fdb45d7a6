package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateBAction(
    private val onState: (NewRacingCarView.CarStateH) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Moves straight to CarStateC, with no stage change or animation.
     */
    override fun invoke() {
        onState(view.CarStateC())
    }
}
