package tech.velvivan.focusnow.planet.activity

import android.os.Bundle
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.planet.widget.EnergyEntryView

/**
 * Charging into the planet: the energy bar fills while the planet resources load, then PlanetMainlandsActivity opens.
 * The page plays while the screen is visible and this screen closes once it hands on.
 */
class PlanetEnergyActivity : BaseActivity() {

    private val entryView by lazy { EnergyEntryView(this) }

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
