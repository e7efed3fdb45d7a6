package tech.velvivan.focusnow.planet.activity

import android.os.Bundle
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.planet.widget.PlanetIntroView

/**
 * The planet introduction (after the letter); tapping it opens the onboarding page.
 * The page plays while the screen is visible and this screen closes once it hands on.
 */
class FocusPlanetIntroActivity : BaseActivity() {

    private val entryView by lazy { PlanetIntroView(this) }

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
