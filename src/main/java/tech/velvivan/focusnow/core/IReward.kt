package tech.velvivan.focusnow.core

import android.view.View

/**
 * A reward popup: clickView is the button that takes the reward or moves on.
 */
interface IReward {
    val clickView: View
}
