/*
 * Exposes build settings, mostly by delegating to the common AppConfig. The base URL is chosen by
 * whether that config reports an overseas build.
 */
package focus.app

import android.content.Context
import app.common2.AppConfig as CommonAppConfig

/**
 * Build configs
 */
object AppConfig {
  fun init(context: Context) {
    // DO NOTHING
  }

  fun isDebug(): Boolean {
    return false
  }

  fun getServerName(): String = CommonAppConfig.getServerName()

  fun getBaseUrl(): String {
    return if (app.common2.AppConfig.isOverseas()) "https://api-en.service.example" else "https://api.service.example/"
  }

  fun getStaticBaseUrl(): String {
    return CommonAppConfig.getStaticBaseUrl()
  }

  fun String.normalize() = this
}
