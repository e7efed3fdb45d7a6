package app.di

import app.network.api.UserAuthApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import retrofit2.Retrofit

/**
 * Factory definition for [UserAuthApi], created by the scope's [Retrofit].
 */
object SettingsStoreFactory : (Scope, DefinitionParameters) -> UserAuthApi {
    /**
     * Nothing is stored here, so every invocation repeats both calls.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UserAuthApi =
        scope.get<Retrofit>().create(UserAuthApi::class.java)
}
