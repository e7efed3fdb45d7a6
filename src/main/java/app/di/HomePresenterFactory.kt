package app.di

import app.network.api.HomeworkApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import retrofit2.Retrofit

/**
 * Factory definition for [HomeworkApi], created by the scope's [Retrofit].
 */
object HomePresenterFactory : (Scope, DefinitionParameters) -> HomeworkApi {
    /**
     * Each call asks the scope again; this object caches no HomeworkApi.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): HomeworkApi =
        scope.get<Retrofit>().create(HomeworkApi::class.java)
}
