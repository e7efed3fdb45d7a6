package tech.velvivan.focusnow.core

import android.view.View
import app.di.ViewProvider

/**
 * A reward popup: clickView is the button that takes the reward or moves on.
 */
interface IReward : ViewProvider {
    val clickView: View

    override val view: View get() = clickView
}
