package app.di

import app.network.api.CourseApi
import m.d.c.o.a
import o.s_2

/**
 * Factory definition for [CourseApi], created by the scope's [s_2].
 */
object ConfigStoreFactory : (a, m.d.c.l.a) -> CourseApi {
    /**
     * Uses CourseApi's Java class, unlike the Kotlin class keying the scope lookup.
     */
    override fun invoke(scope: a, parameters: m.d.c.l.a): CourseApi =
        scope.w<s_2>(s_2::class, null, null).g(CourseApi::class.java)
}
