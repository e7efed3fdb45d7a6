/*
 * Supplies six sound keys mapped to raw resources for the SoundPlayer base class, which loads them
 * when constructed.
 */
package app.util

import tech.velvivan.focusnow.R

class FocusPlanetSoundPlayer : SoundPlayer() {

    /**
     * Creates fresh SoundResource objects on each call and runs from the base class init, so it
     * must not rely on this subclass's fields; loading replaces the 1.
     */
    override fun getSounds() = mapOf(
        SOUND_ELEMENT_APPEAR to SoundResource(R.raw.focusplanet_newelement_appear, 1),
        SOUND_TREE to SoundResource(R.raw.focusplanet_tree, 1),
        SOUND_ENERGY to SoundResource(R.raw.foucsplanet_energy, 1),
        SOUND_COIN to SoundResource(R.raw.foucsplanet_getcoin, 1),
        SOUND_ELEMENT_DIALOG to SoundResource(R.raw.focusplanet_newelement_dialog, 1),
        SOUND_UFO to SoundResource(R.raw.focusplanet_ufo, 1)
    )

    companion object {

        const val TAG = "FocusPlanetSoundHelper"

        const val SOUND_ELEMENT_APPEAR = 1
        const val SOUND_TREE = 2
        const val SOUND_ENERGY = 3
        const val SOUND_COIN = 4
        const val SOUND_ELEMENT_DIALOG = 5
        const val SOUND_UFO = 6
    }
}
