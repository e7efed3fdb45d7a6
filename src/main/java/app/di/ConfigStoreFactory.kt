package app.di

import app.network.api.CourseApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import retrofit2.Retrofit

/**
 * Factory definition for [CourseApi], created by the scope's [Retrofit].
 */
object ConfigStoreFactory : (Scope, DefinitionParameters) -> CourseApi {
    /**
     * Uses CourseApi's Java class, unlike the Kotlin class keying the scope lookup.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CourseApi =
        scope.get<Retrofit>().create(CourseApi::class.java)
}
