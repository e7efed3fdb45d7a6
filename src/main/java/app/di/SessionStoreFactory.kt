package app.di

import app.network.api.LiveRoomApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import retrofit2.Retrofit

/**
 * Factory definition for [LiveRoomApi], created by the scope's [Retrofit].
 */
object SessionStoreFactory : (Scope, DefinitionParameters) -> LiveRoomApi {
    /**
     * StorageCacheFactory asks the scope for this same LiveRoomApi type.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LiveRoomApi =
        scope.get<Retrofit>().create(LiveRoomApi::class.java)
}
