package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateEAltAction(
    private val onState: (NewRacingCarView.CarStateH) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Reaches LaunchStageGroupD like LaunchStageSeven, without setting a stage or animating.
     */
    override fun invoke() {
        onState(view.LaunchStageGroupD())
    }
}
