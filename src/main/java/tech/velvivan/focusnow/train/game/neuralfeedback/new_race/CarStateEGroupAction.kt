package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateEGroupAction(
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Same target as CarStateEAltAction: CarLevelSeven, with no animation.
     */
    override fun invoke() {
        onState(view.CarLevelSeven())
    }
}
