package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

class CarStateDGroupAction(
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val view: NewRacingCarView

) : () -> Unit {

    /**
     * Same target as CarStateDAltAction: CarLevelSix, with no animation.
     */
    override fun invoke() {
        onState(view.CarLevelSix())
    }
}
