/*
 * Gathers sound and headband callbacks by delegation; attaching a headband registers it as a state
 * listener, then binds it.
 */
package app.focus.attention

class TrainStateDelegate :
        AttentionSoundTarget by AttentionSoundController(),
        HeadbandCallbacks by AttentionMonitor(),
        HeadbandController {

    override fun attach(headband: HeadbandSession) {
        addStateListener(headband)
        bindHeadband(headband)
    }
}
