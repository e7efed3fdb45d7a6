package app.focus.attention

class TrainStateDelegate :
        HeadbandController by AttentionSoundController(),
        AttentionIndicator by AttentionMonitor(),
        TrainStateBinder {

    /**
     * Binds the monitor before the sound controller.
     */
    override fun TrainTaskHost.bind() {
        bindMonitor()
        bindSound()
    }
}
