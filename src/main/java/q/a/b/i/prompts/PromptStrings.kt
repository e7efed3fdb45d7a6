/*
 * Holds the reward and attention prompt texts, read from string resources into fixed arrays.
 */
package q.a.b.i.prompts

import app.common2.getString as getString2
import tech.velvivan.focusnow.R

object PromptStrings {

    /**
     * Filled once, when the object is first accessed. A later language change does not refresh
     * these strings. There are four entries, so valid indices are 0 to 3.
     */
    val focusRewardTexts: Array<String> = arrayOf(
        getString2(R.string.focus_reward_str1),
        getString2(R.string.focus_reward_str2),
        getString2(R.string.focus_reward_str3),
        getString2(R.string.focus_reward_str4),
    )

    /**
     * Five entries, so valid indices are 0 to 4.
     */
    val relaxRewardTexts: Array<String> = arrayOf(
        getString2(R.string.relax_reward_str1),
        getString2(R.string.relax_reward_str2),
        getString2(R.string.relax_reward_str3),
        getString2(R.string.relax_reward_str4),
        getString2(R.string.relax_reward_str5),
    )

    /**
     * Five entries, indices 0 to 4.
     */
    val highAttentionTexts: Array<String> = arrayOf(
        getString2(R.string.high_attention_str1),
        getString2(R.string.high_attention_str2),
        getString2(R.string.high_attention_str3),
        getString2(R.string.high_attention_str4),
        getString2(R.string.high_attention_str5)
    )

    /**
     * Five entries, indices 0 to 4, matching highAttentionTexts in length.
     */
    val lowAttentionTexts: Array<String> = arrayOf(
        getString2(R.string.low_attention_str1),
        getString2(R.string.low_attention_str2),
        getString2(R.string.low_attention_str3),
        getString2(R.string.low_attention_str4),
        getString2(R.string.low_attention_str5)
    )


}
