package app.di

import app.network.api.AccountLinkApi
import m.d.c.o.a
import o.s_2

/**
 * Factory definition for [AccountLinkApi], created by the scope's [s_2].
 */
object NetworkClientFactory : (a, m.d.c.l.a) -> AccountLinkApi {
    /**
     * The AccountLinkApi Java class is the only argument handed to g.
     */
    override fun invoke(scope: a, parameters: m.d.c.l.a): AccountLinkApi =
        scope.w<s_2>(s_2::class, null, null).g(AccountLinkApi::class.java)
}
