package tech.velvivan.focusnow.train.home

import android.view.View

/**
 * A home panel with states: setState records the state, changeState then shows it in container.
 */
interface IHomeShowState {
    fun setState(state: Int)

    fun IHomeShowState.changeState(container: View?)
}
