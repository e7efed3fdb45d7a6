package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateEAltAction(
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Reaches CarLevelSeven like LaunchStageSeven, without setting a stage or animating.
     */
    override fun invoke() {
        onState(view.CarLevelSeven())
    }
}
