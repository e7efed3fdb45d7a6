package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateDGroupAction(
    private val onState: (NewRacingCarView.CarStateH) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Same target as CarStateDAltAction: LaunchStageGroupE, with no animation.
     */
    override fun invoke() {
        onState(view.LaunchStageGroupE())
    }
}
