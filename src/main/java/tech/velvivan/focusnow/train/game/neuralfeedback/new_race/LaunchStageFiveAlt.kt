package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import app.common2.playLoopThen

class LaunchStageFiveAlt(
    private val view: NewRacingCarView,
    private val onState: (NewRacingCarView.CarStateH) -> Unit
) : () -> Unit {

    /**
     * Same as LaunchStageFive: sets stage 5, plays frames 0–9, then reports CarStateA.
     */
    override fun invoke() {
        view.setStage(5)
        view.animationView().playLoopThen(startFrame = 0, endFrame = 9) {
            onState(view.CarStateA())
        }
    }
}
