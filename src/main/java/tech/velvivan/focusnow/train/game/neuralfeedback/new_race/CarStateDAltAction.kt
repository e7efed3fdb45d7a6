package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateDAltAction(
    private val onState: (NewRacingCarView.CarStateH) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Reaches LaunchStageGroupE like LaunchStageSix, without setting a stage or animating.
     */
    override fun invoke() {
        onState(view.LaunchStageGroupE())
    }
}
