/*
 * A module-internal Koin definition lambda in which each call builds a new tree view model.
 */
package app.di

import app.domain.repository.TrainPlanRepository
import app.train.tree.GrowthOfTreeViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * View-model definition for [GrowthOfTreeViewModel], built on the scope's [TrainPlanRepository].
 */
internal object PageViewModelFactory : (Scope, DefinitionParameters) -> GrowthOfTreeViewModel {
    /**
     * The repository lookup passes no qualifier and no parameters, so the incoming parameters
     * never reach the view model.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        GrowthOfTreeViewModel(scope.get(TrainPlanRepository::class, null, null))
}
