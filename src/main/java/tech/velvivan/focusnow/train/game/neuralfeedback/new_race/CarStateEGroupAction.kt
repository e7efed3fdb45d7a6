package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateEGroupAction(
    private val onState: (NewRacingCarView.CarStateH) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Same target as CarStateEAltAction: LaunchStageGroupD, with no animation.
     */
    override fun invoke() {
        onState(view.LaunchStageGroupD())
    }
}
