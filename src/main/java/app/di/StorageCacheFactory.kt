package app.di

import app.domain.repository.LiveRoomRepository
import app.network.api.LiveRoomApi
import m.d.c.o.a

/**
 * Single definition for [LiveRoomRepository], built on the scope's [LiveRoomApi].
 */
object StorageCacheFactory : (a, m.d.c.l.a) -> LiveRoomRepository {
    /**
     * Resolves LiveRoomApi, the type SessionStoreFactory yields, before building the repository.
     */
    override fun invoke(scope: a, parameters: m.d.c.l.a) =
        LiveRoomRepository(scope.w(LiveRoomApi::class, null, null))
}
