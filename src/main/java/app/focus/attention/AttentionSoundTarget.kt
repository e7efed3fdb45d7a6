/*
 * Lets a controller switch tip sounds and attach to a headband session.
 */
package app.focus.attention

interface AttentionSoundTarget {
    fun setSoundEnabled(enabled: Boolean)
    fun bindHeadband(headband: HeadbandSession)
}
