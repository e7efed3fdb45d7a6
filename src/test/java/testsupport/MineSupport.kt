package testsupport

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.common2.AppConfig
import app.di.UserSession
import app.network.api.UserAuthApi
import app.network.client.ApiClientHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.Register
import tech.velvivan.focusnow.data.entity.SendVerifyCode
import tech.velvivan.focusnow.data.entity.UserInfo
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.setting.ui.activity.SettingActivity

/** The signed-in user as the stand-in server holds it now. */
fun serverUserInfo(): UserInfo = runBlocking(Dispatchers.IO) {
    ApiClientHolder.getInstance().createService(UserAuthApi::class.java).getUserInfo(AppConfig.authorizationHeader)
}

/** Registers a new user by phone (password focus789) and keeps the session; its phone. */
fun signInNewPhoneUser(): String = runBlocking {
    val api = ApiClientHolder.getInstance().createService(UserAuthApi::class.java)
    val phone = "136" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
    api.sendVerifyCode(SendVerifyCode(phone, 1))
    val r = api.register(Register(phone, "focus789", StandInServer.server.lastCode(phone)!!, "device"))
    UserSession.login(r.token, r.id)
    UserSession.saveLogin(r)
    phone
}

/** The home screen with the Mine tab tapped, as the user opens it after sign-in. */
fun openMine(): MainActivity {
    val home = openHome(3)
    waitUntil { home.findViewById<View>(R.id.tv_setting) != null }
    home.tap(R.id.tv_mine)
    return home
}

/** The settings screen, opened from the Mine tab's settings entry. */
fun openSettings(): SettingActivity {
    val home = openMine()
    home.tap(R.id.tv_setting)
    return home.openNext() as SettingActivity
}

/** Clicks the view with id on the screen, then lets the navigation and the answers run. */
fun Activity.tap(id: Int) {
    findViewById<View>(id).performClick()
    waitUntil { true }
}

/** The page a settings screen's navigation shows now. */
val FragmentActivity.page: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.settings_nav_host_fragment)!!.childFragmentManager.fragments.last()
