package app.di

import app.network.api.AccountLinkApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import retrofit2.Retrofit

/**
 * Factory definition for [AccountLinkApi], created by the scope's [Retrofit].
 */
object NetworkClientFactory : (Scope, DefinitionParameters) -> AccountLinkApi {
    /**
     * The AccountLinkApi Java class is the only argument handed to create.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccountLinkApi =
        scope.get<Retrofit>().create(AccountLinkApi::class.java)
}
