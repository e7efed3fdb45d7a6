package app.di

import app.network.api.UserAuthApi
import m.d.c.o.a
import o.s_2

/**
 * Factory definition for [UserAuthApi], created by the scope's [s_2].
 */
object SettingsStoreFactory : (a, m.d.c.l.a) -> UserAuthApi {
    /**
     * Nothing is stored here, so every invocation repeats both calls.
     */
    override fun invoke(scope: a, parameters: m.d.c.l.a): UserAuthApi =
        scope.w<s_2>(s_2::class, null, null).g(UserAuthApi::class.java)
}
