package tech.velvivan.focusnow.planet.activity

import android.os.Bundle
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.planet.widget.MailEntryView

/**
 * The planet's letter, the first page of the planet entry (from the train tab's banner before the planet was ever entered); tapping it opens FocusPlanetIntroActivity.
 * The page plays while the screen is visible and this screen closes once it hands on.
 */
class FocusPlanetMailActivity : BaseActivity() {

    private val entryView by lazy { MailEntryView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(entryView)
        entryView.onEnterNext { finish() }
    }

    override fun statusLightMode(): Boolean = false

    override fun onStart() {
        super.onStart()
        entryView.onEnter()
    }

    override fun onStop() {
        super.onStop()
        entryView.onLeave()
    }
}
