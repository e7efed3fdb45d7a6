/*
 * Builds the text shown for a DateEvent: a string resource once the event has expired, otherwise a
 * sentence in two font sizes chosen by stage, or an empty string for any other stage.
 */
package app.event.ui

import app.common2.getString as getString2
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.DateEvent
import tech.velvivan.focusnow.utility.SpanUtils

/**
 * Delegates directly to buildEventDescription, so both return the same result.
 */
fun DateEvent.getEventDescription(): CharSequence {
    return this.buildEventDescription()
}

fun DateEvent.buildEventDescription(): CharSequence {
    // Expiry is checked before stage, so an expired event gets the resource string whatever its
    // stage.
    return if (this.expired) {
        getString2(R.string.focus_experience_expired_tips)
    } else {
        when (stage) {
            in 0..9 -> {
                // Stages 0 through 9 put countDownDay before award; fixed text gets
                // setFontSize(16, true) and both values get setFontSize(24, true).
                SpanUtils()
                    .append("距离活动结束还有")
                    .setFontSize(16, true)
                    .append(countDownDay)
                    .setFontSize(24, true)
                    .append("天你已获得")
                    .setFontSize(16, true)
                    .append(award.toString())
                    .setFontSize(24, true)
                    .append("元")
                    .setFontSize(16, true)
                    .create()
            }
            // Stage 10 reverses the order, award first and then countDownDay, with the same two
            // sizes.
            10 -> {
                SpanUtils()
                    .append("您的")
                    .setFontSize(16, true)
                    .append(award.toString())
                    .setFontSize(24, true)
                    .append("元奖金将于")
                    .setFontSize(16, true)
                    .append(countDownDay)
                    .setFontSize(24, true)
                    .append("天后失效")
                    .setFontSize(16, true)
                    .create()
            }
            else -> {
                ""
            }
        }
    }
}
