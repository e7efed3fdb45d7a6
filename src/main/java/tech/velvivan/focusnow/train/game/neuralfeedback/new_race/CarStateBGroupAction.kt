package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateBGroupAction(
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Reports CarLevelFour at once, which LaunchStageFour reaches only after animating.
     */
    override fun invoke() {
        onState(view.CarLevelFour())
    }
}
