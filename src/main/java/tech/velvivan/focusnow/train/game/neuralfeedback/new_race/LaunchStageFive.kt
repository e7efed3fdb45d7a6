package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import app.common2.playLoopThen

class LaunchStageFive(
    private val view: NewRacingCarView,
    private val onState: (NewRacingCarView.CarStateH) -> Unit
) : () -> Unit {

    override fun invoke() {
        // Stage 5 is set before the frame 0–9 playback, whose callback reports CarStateA.
        view.setStage(5)
        view.animationView().playLoopThen(startFrame = 0, endFrame = 9) {
            onState(view.CarStateA())
        }
    }
}
