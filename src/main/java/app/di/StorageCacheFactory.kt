/*
 * A Koin definition lambda that wraps the scope's live-room API in a new repository each time it
 * is invoked.
 */
package app.di

import app.domain.repository.LiveRoomRepository
import app.network.api.LiveRoomApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Single definition for [LiveRoomRepository], built on the scope's [LiveRoomApi].
 */
object StorageCacheFactory : (Scope, DefinitionParameters) -> LiveRoomRepository {
    /**
     * The API is fetched without a qualifier, and the supplied parameters go unused.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) =
        LiveRoomRepository(scope.get(LiveRoomApi::class, null, null))
}
