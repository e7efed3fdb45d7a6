/*
 * One entry key and three distinct integer state codes for the map.
 */
package app.planet.map

object MapConstants {
    const val ENTRY_KEY = "entry5"

    const val STATE_IDLE = 0
    const val STATE_ACTIVE = 1
    const val STATE_DONE = 2
}
