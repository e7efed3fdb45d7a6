package app

import app.context.AppUtils2
import tech.velvivan.focusnow.R

/**
 * Where the app's API server is: the `server_base_url` setting (res/values/config.xml), which the
 * system property `focus.server` overrides for runs and tests.
 */
class ServerConfig private constructor() {

    /** The change-info JSON that the update check reads. */
    val serverName: String get() = baseUrl() + "app/changelog.json"

    companion object {
        val instance = ServerConfig()

        @JvmStatic
        fun baseUrl(): String =
            System.getProperty("focus.server") ?: AppUtils2.getApplication().getString(R.string.server_base_url)

        /** Where the static web pages are: the system property `focus.static`, else dist/ on the API server. */
        @JvmStatic
        fun staticUrl(): String = System.getProperty("focus.static") ?: baseUrl() + "dist/"

        /** Where EEG reports go: the system property `focus.eeg`, else the API server's `eeg/focus1`. */
        @JvmStatic
        fun eegReportUrl(): String = System.getProperty("focus.eeg") ?: baseUrl() + "eeg/focus1"
    }
}
