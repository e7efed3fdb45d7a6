package tech.velvivan.focusnow.planet.widget

/**
 * One page of the planet entry sequence: it plays when entered, runs the next action when it is
 * done, and resets when left.
 */
interface IEntryView {
    fun onEnter()

    fun onEnterNext(action: () -> Unit)

    fun onLeave()
}
