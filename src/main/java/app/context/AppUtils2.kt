package app.context

import tech.velvivan.focusnow.FocusApp

/** The application, for code that has no Context at hand. */
class AppUtils2 {
    companion object {
        @JvmStatic fun getApplication(): FocusApp = FocusApp.instance
        val app: FocusApp get() = FocusApp.instance
        @get:JvmName("applicationValue") val application: FocusApp get() = FocusApp.instance
    }
}
