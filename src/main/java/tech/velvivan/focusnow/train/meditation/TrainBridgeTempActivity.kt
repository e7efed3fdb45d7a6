package tech.velvivan.focusnow.train.meditation

import android.content.Intent
import android.os.Bundle
import tech.velvivan.focusnow.base.BaseActivity

/**
 * A pass-through screen: it opens a fresh FocusTrainCourseActivity with the extras it was given
 * (such as "play") and closes, so the course screen can restart itself for the next item.
 */
class TrainBridgeTempActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = Intent(this, FocusTrainCourseActivity::class.java)
        intent.extras?.let { next.putExtras(it) }
        startActivity(next)
        finish()
    }
}
