package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateBAltAction(
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Reports CarLevelFour at once, the same target as CarStateBGroupAction.
     */
    override fun invoke() {
        onState(view.CarLevelFour())
    }
}
