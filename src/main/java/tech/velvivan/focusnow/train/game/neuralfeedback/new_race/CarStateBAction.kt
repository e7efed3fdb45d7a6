package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateBAction(
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Moves straight to CarLevelOne, with no stage change or animation.
     */
    override fun invoke() {
        onState(view.CarLevelOne())
    }
}
