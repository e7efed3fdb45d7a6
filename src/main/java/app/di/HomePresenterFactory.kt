package app.di

import app.network.api.HomeworkApi
import m.d.c.o.a
import o.s_2

/**
 * Factory definition for [HomeworkApi], created by the scope's [s_2].
 */
object HomePresenterFactory : (a, m.d.c.l.a) -> HomeworkApi {
    /**
     * Each call asks the scope again; this object caches no HomeworkApi.
     */
    override fun invoke(scope: a, parameters: m.d.c.l.a): HomeworkApi =
        scope.w<s_2>(s_2::class, null, null).g(HomeworkApi::class.java)
}
