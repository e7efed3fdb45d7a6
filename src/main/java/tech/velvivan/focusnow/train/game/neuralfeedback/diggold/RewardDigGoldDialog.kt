package tech.velvivan.focusnow.train.game.neuralfeedback.diggold

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.TextView
import tech.velvivan.focusnow.R

/**
 * The result of a dig-gold round: the star level (out of five) and the coins won; confirming
 * hands on to the report.
 */
class RewardDigGoldDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    init {
        setContentView(R.layout.dialog_reward_dig_gold)
    }

    @SuppressLint("SetTextI18n")
    fun setReward(level: Int, award: Int) {
        val stars = level.coerceIn(0, MAX_STARS)
        findViewById<TextView>(R.id.tv_dig_gold_stars).text = "★".repeat(stars) + "☆".repeat(MAX_STARS - stars)
        findViewById<TextView>(R.id.tv_dig_gold_reward).text = "+$award"
    }

    fun setOnConfirmListener(action: () -> Unit) {
        findViewById<Button>(R.id.btn_dig_gold_confirm).setOnClickListener { action() }
    }

    private companion object {
        const val MAX_STARS = 5
    }
}
