package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateCAction(
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Moves straight to CarLevelTwo, with no stage change or animation.
     */
    override fun invoke() {
        onState(view.CarLevelTwo())
    }
}
