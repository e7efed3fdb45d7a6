package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateDAltAction(
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Reaches CarLevelSix like LaunchStageSix, without setting a stage or animating.
     */
    override fun invoke() {
        onState(view.CarLevelSix())
    }
}
