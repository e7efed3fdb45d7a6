package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import app.common2.playLoopThen

class LaunchStageSix(
    private val view: NewRacingCarView,
    private val onState: (NewRacingCarView.CarStateH) -> Unit
) : () -> Unit {

    override fun invoke() {
        // Stage 6 is set before the frame 0–9 playback, whose callback reports LaunchStageGroupE.
        view.setStage(6)
        view.animationView().playLoopThen(startFrame = 0, endFrame = 9) {
            onState(view.LaunchStageGroupE())
        }
    }
}
