/*
 * Second onboarding screen of the planet feature. It shows the subtitle only for Chinese, and the
 * nav bar button closes it. The enter button records that the planet was entered, then opens
 * PlanetEnergyActivity and closes this screen. The preferences are opened lazily, so the user id
 * is read on the first enter click, not when the screen is created.
 */
package tech.velvivan.focusnow.planet.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.edit
import kotlinx.android.synthetic.main.activity_focus_planet_onboarding_two.*
import android.content.SharedPreferences
import app.context.NamedPreferences
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.di.UserSession
import app.common2.AppConfig.isChineseLanguage

class FocusTrainPlanetOnboardingTwoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_focus_planet_onboarding_two)
        nav_bar.replaceLeftButton(R.drawable.focus_ic_close_white, this::onCloseClick)
        btn_planet_onboarding.setOnClickListener(this::onEnterClick)
        text_planet_onboarding_subtitle.visibility = (if (isChineseLanguage()) View.VISIBLE else View.GONE)
    }

    override fun statusLightMode(): Boolean = false

    override fun onInitData() {
    }

    // Preferences of the current user, or of "default" when no user id is set
    private val sp: SharedPreferences by lazy { NamedPreferences.of(UserSession.userId.ifEmpty { "default" }) }

    private fun onCloseClick(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    private fun onEnterClick(
        @Suppress("UNUSED_PARAMETER") view: View,
    ) {
        // The androidx edit extension applies by default, so both keys are written in one batch
        // without blocking before the next screen starts.
        sp.edit {
            putInt("entry5", 2)
            putBoolean("planet_has_entered", true)
        }

        startActivity(Intent(this, PlanetEnergyActivity::class.java))
        // Finishing here removes the onboarding screen, so going back from PlanetEnergyActivity
        // does not return to it.
        finish()
    }

}
