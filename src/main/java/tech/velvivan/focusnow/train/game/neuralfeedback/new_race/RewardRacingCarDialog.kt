package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import tech.velvivan.focusnow.R

/**
 * Shown when the new race is over: the level reached and the coins won, with one button that
 * goes on to the report.
 */
class RewardRacingCarDialog(activity: Activity) : Dialog(activity) {

    private var level = 0
    private var award = 0
    private var onConfirm: () -> Unit = {}

    fun setReward(level: Int, award: Int) {
        this.level = level
        this.award = award
    }

    fun setOnConfirmClicked(action: () -> Unit) {
        onConfirm = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_reward_racing_car)
        findViewById<TextView>(R.id.tv_level).text = context.getString(R.string.racing_car_reward_level, level)
        findViewById<TextView>(R.id.tv_award).text = context.getString(R.string.racing_car_reward_award, award)
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener { onConfirm() }
    }
}
