package app.di

import app.network.api.LiveRoomApi
import m.d.c.o.a
import o.s_2

/**
 * Factory definition for [LiveRoomApi], created by the scope's [s_2].
 */
object SessionStoreFactory : (a, m.d.c.l.a) -> LiveRoomApi {
    /**
     * StorageCacheFactory asks the scope for this same LiveRoomApi type.
     */
    override fun invoke(scope: a, parameters: m.d.c.l.a): LiveRoomApi =
        scope.w<s_2>(s_2::class, null, null).g(LiveRoomApi::class.java)
}
