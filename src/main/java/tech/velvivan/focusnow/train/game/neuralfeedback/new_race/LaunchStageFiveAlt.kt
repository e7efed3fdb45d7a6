package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import app.common2.playOnceDrawable

class LaunchStageFiveAlt(
    private val view: NewRacingCarView,
    private val onState: (NewRacingCarView.ICar) -> Unit
) : () -> Unit {

    /**
     * Same as LaunchStageFive: sets stage 5, plays frames 0–9, then reports CarLevelFive.
     */
    override fun invoke() {
        view.setStage(5)
        playOnceDrawable(view.animationView(), 0, 9) {
            onState(view.CarLevelFive())
        }
    }
}
