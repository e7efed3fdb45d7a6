/*
 * Builds a lazily used Glide option set that shows the default avatar on load or error and crops
 * circular.
 */
package app.reward.dialog

import com.bumptech.glide.request.RequestOptions

import tech.velvivan.focusnow.R

object AvatarRequestOptionsInit : () -> RequestOptions {
    override fun invoke() = RequestOptions()
            .error(R.drawable.avatar_default)
            .placeholder(R.drawable.avatar_default)
            .circleCrop()
}
