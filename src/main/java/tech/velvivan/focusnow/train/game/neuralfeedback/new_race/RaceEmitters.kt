/*
 * Holds the hand-over callbacks NewRacingCarView runs when a level's segment ends; each is a plain
 * () -> Unit that passes a car to onState. RaceCarEmitter reports at once. DelayedStageEmitter
 * first calls setStage and plays frames 0 to 9 of the view's animation, and reports only when that
 * playback calls back. The target lambda builds the car on every invoke, not at construction.
 * Plain subclasses take (onState, view), delayed ones take (view, onState).
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import app.common2.playOnceDrawable

/**
 * The hand-over actions NewRacingCarView runs when a level's segment has played. Each one reports
 * the car of the level it leads to; those named *Delayed* first switch to a level 4–7 composition
 * and play its intro frames 0–9, as LaunchStageFour does.
 */
open class RaceCarEmitter(
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val target: () -> NewRacingCarView.ICar
) : () -> Unit {
    override fun invoke() {
        // target() is evaluated here, so each call hands over a newly built car.
        onState(target())
    }
}

open class DelayedStageEmitter(
    private val view: NewRacingCarView,
    private val level: Int,
    private val onState: (NewRacingCarView.ICar) -> Unit,
    private val target: () -> NewRacingCarView.ICar
) : () -> Unit {
    /**
     * The level given to setStage and the car from target are separate arguments; in every
     * subclass below both name the same level.
     */
    override fun invoke() {
        view.setStage(level)
        playOnceDrawable(view.animationView(), 0, 9) {
            // onState runs only from playOnceDrawable's callback, so the new car takes over after
            // the intro frames rather than at once.
            onState(target())
        }
    }
}

// From level 1, after the target level's intro has played.
class TertiaryRaceStartEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelFour() })

class TertiaryRaceStateEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelFive() })

class TertiaryRaceFinishEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelSix() })

/**
 * Level 1's four routes go to levels 4 to 7 with no stage switch here.
 */
class TertiaryRaceLapEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelSeven() })

// From level 4, after its outro.
class SecondaryRaceStartEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelOne() })

class SecondaryRaceStateEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelTwo() })

class SecondaryRaceFinishEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelThree() })

/**
 * Level 4 leads to 1, 2 and 3 directly and to 5, 6 and 7 through an intro; this one sets stage 5
 * and reports CarLevelFive.
 */
class SecondaryStageFourDelayedEmitter(view: NewRacingCarView, onState: (NewRacingCarView.ICar) -> Unit) :
    DelayedStageEmitter(view, 5, onState, { view.CarLevelFive() })

class SecondaryStageSixDelayedEmitter(view: NewRacingCarView, onState: (NewRacingCarView.ICar) -> Unit) :
    DelayedStageEmitter(view, 6, onState, { view.CarLevelSix() })

class SecondaryStageSevenDelayedEmitter(view: NewRacingCarView, onState: (NewRacingCarView.ICar) -> Unit) :
    DelayedStageEmitter(view, 7, onState, { view.CarLevelSeven() })

// From level 5, after its outro.
class PrimaryRaceStartEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelOne() })

class PrimaryRaceStateEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelTwo() })

class PrimaryRaceFinishEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelThree() })

/**
 * Level 5 reaches 1 to 3 directly and 4, 6 and 7 through an intro; it has no route to itself.
 */
class PrimaryStageFourDelayedEmitter(view: NewRacingCarView, onState: (NewRacingCarView.ICar) -> Unit) :
    DelayedStageEmitter(view, 4, onState, { view.CarLevelFour() })

class PrimaryStageSixDelayedEmitter(view: NewRacingCarView, onState: (NewRacingCarView.ICar) -> Unit) :
    DelayedStageEmitter(view, 6, onState, { view.CarLevelSix() })

class PrimaryStageSevenDelayedEmitter(view: NewRacingCarView, onState: (NewRacingCarView.ICar) -> Unit) :
    DelayedStageEmitter(view, 7, onState, { view.CarLevelSeven() })

// From level 7, after its outro.
class QuaternaryRaceStartEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelOne() })

class QuaternaryRaceStateEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelTwo() })

class QuaternaryRaceFinishEmitter(onState: (NewRacingCarView.ICar) -> Unit, view: NewRacingCarView) :
    RaceCarEmitter(onState, { view.CarLevelThree() })

/**
 * Level 7 has only four routes: 1 to 3 directly and 4 through an intro.
 */
class QuaternaryStageFourDelayedEmitter(view: NewRacingCarView, onState: (NewRacingCarView.ICar) -> Unit) :
    DelayedStageEmitter(view, 4, onState, { view.CarLevelFour() })
