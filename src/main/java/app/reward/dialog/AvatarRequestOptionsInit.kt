package app.reward.dialog

import d.h.a.v.RequestOptions

import tech.velvivan.focusnow.R

/**
 * Used as the lazy initializer for the shared avatar options. The default avatar drawable is
 * passed to two of the options.
 */
object AvatarRequestOptionsInit : () -> RequestOptions {
    override fun invoke() = RequestOptions()
            .x(R.drawable.avatar_default)
            .B0(R.drawable.avatar_default)
            .k()
}
