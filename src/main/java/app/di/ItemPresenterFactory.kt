package app.di

import app.network.api.TrainingApi
import m.d.c.o.a
import o.s_2

/**
 * Factory definition for [TrainingApi], created by the scope's [s_2].
 */
object ItemPresenterFactory : (a, m.d.c.l.a) -> TrainingApi {
    /**
     * g receives the Java class, while the scope lookup uses the Kotlin class.
     */
    override fun invoke(scope: a, parameters: m.d.c.l.a): TrainingApi =
        scope.w<s_2>(s_2::class, null, null).g(TrainingApi::class.java)
}
