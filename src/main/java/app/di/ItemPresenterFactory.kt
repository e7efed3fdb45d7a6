package app.di

import app.network.api.TrainingApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import retrofit2.Retrofit

/**
 * Factory definition for [TrainingApi], created by the scope's [Retrofit].
 */
object ItemPresenterFactory : (Scope, DefinitionParameters) -> TrainingApi {
    /**
     * create receives the Java class, while the scope lookup uses the Kotlin class.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TrainingApi =
        scope.get<Retrofit>().create(TrainingApi::class.java)
}
