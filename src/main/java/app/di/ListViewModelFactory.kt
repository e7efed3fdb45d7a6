/*
 * A Koin definition lambda that builds a new TrainAttentionViewModel, imported under the
 * RacingCarViewModel alias, on each call.
 */
package app.di

import app.domain.repository.TrainPlanRepository
import app.train.launch.TrainAttentionViewModel as RacingCarViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * View-model definition for [RacingCarViewModel], built on the scope's [TrainPlanRepository].
 */
object ListViewModelFactory : (Scope, DefinitionParameters) -> RacingCarViewModel {
    /**
     * The null qualifier and null parameters select only the unqualified repository definition,
     * and the caller's parameters are ignored.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        RacingCarViewModel(scope.get(TrainPlanRepository::class, null, null))
}
