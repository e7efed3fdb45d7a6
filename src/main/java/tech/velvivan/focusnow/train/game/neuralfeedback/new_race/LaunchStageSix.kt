package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import app.common2.playOnceDrawable

class LaunchStageSix(
    private val view: NewRacingCarView,
    private val onState: (NewRacingCarView.ICar) -> Unit
) : () -> Unit {

    override fun invoke() {
        // Stage 6 is set before the frame 0–9 playback, whose callback reports CarLevelSix.
        view.setStage(6)
        playOnceDrawable(view.animationView(), 0, 9) {
            onState(view.CarLevelSix())
        }
    }
}
