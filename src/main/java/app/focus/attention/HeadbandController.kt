/*
 * Combines sound control and headband callbacks with attaching to a session.
 */
package app.focus.attention

interface HeadbandController: AttentionSoundTarget, HeadbandCallbacks {
    fun attach(headband: HeadbandSession)
}
