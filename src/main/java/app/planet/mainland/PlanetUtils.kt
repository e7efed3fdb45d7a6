package app.planet.mainland

import app.common2.AppConfig

object PlanetUtils {
    fun isEnabled(): Boolean {
        return AppConfig.isFeatureEnabled()
    }
}

/**
 * Whether the planet resources were loaded into PlanetRepository in this process; the entry
 * pages skip waiting for the load once it is set.
 */
@Volatile
private var planetPreloaded = false

fun isPreloaded(): Boolean = planetPreloaded

fun setPreloaded(preloaded: Boolean) {
    planetPreloaded = preloaded
}
