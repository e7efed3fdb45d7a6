package standin.signin

import android.app.Activity

/**
 * Stand-in for the Google and Facebook sign-in SDKs, which this build does not have: it never
 * signs anyone in, so the token it hands back is always null ("not signed in").
 */
object ExternalSignIn {
    const val GOOGLE = "google"
    const val FACEBOOK = "facebook"

    fun requestToken(activity: Activity, provider: String, onResult: (token: String?) -> Unit) = onResult(null)
}
