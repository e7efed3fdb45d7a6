package app.planet.mainland

import app.common2.AppConfig

object PlanetUtils {
    fun isEnabled(): Boolean {
        return AppConfig.isFeatureEnabled()
    }
}
