package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateCGroupAction(
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Reports CarLevelFive at once, which the stage 5 launches reach after animating.
     */
    override fun invoke() {
        onState(view.CarLevelFive())
    }
}
