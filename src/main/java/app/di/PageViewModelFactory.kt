package app.di

import app.domain.repository.TrainPlanRepository
import app.train.tree.GrowthOfTreeViewModel
import m.d.c.o.a

/**
 * View-model definition for [GrowthOfTreeViewModel], built on the scope's [TrainPlanRepository].
 */
object PageViewModelFactory : (a, m.d.c.l.a) -> GrowthOfTreeViewModel {
    /**
     * Looked up on each call, keyed only by the repository class.
     */
    override fun invoke(scope: a, parameters: m.d.c.l.a) =
        GrowthOfTreeViewModel(scope.w(TrainPlanRepository::class, null, null))
}
