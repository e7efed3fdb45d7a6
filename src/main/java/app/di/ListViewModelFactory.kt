package app.di

import app.domain.repository.TrainPlanRepository
import app.train.racecar.RacingCarViewModel
import m.d.c.o.a

/**
 * View-model definition for [RacingCarViewModel], built on the scope's [TrainPlanRepository].
 */
object ListViewModelFactory : (a, m.d.c.l.a) -> RacingCarViewModel {
    /**
     * Keyed only by the repository class; this object itself keeps no instance.
     */
    override fun invoke(scope: a, parameters: m.d.c.l.a) =
        RacingCarViewModel(scope.w(TrainPlanRepository::class, null, null))
}
