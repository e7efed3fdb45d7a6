/*
 * Reports the headband's hardware state to the server and hands HeadbandManager's flows and flags
 * to their readers. HeadbandManager.bind calls updateState with INIT or CONFIGURED; HeadbandBridge
 * keeps no state and reads HeadbandManager on each call.
 */
package app.headband

import app.common2.AppConfig
import io.reactivex.Observable
import tech.velvivan.fusi.sdk.BrainWave
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus
import q.a.b.i.deviceinfo.DeviceInfo
import app.network.api.UserApi
import app.network.client.ApiClientHolder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.data.entity.UserHardWare
import timber.log.Timber

const val stateInit = "INIT"
const val stateConfigured = "CONFIGURED"
/**
 * The last state passed to updateState; it starts empty, so the first call always counts as a
 * change.
 */
var currentState = ""
fun updateState(state: String) {
  if (currentState != state) {
    currentState = state
    // currentState is set before the request runs, so a failed request is not repeated until the
    // state changes; errors are only logged.
    GlobalScope.launch {
      try {
        val api = ApiClientHolder.getInstance().createService(UserApi::class.java)
        // No request is sent while DeviceInfo.getEmptyPlaceholder() is empty.
        if (DeviceInfo.getEmptyPlaceholder().isNotEmpty()) {
          api.updateUserHardware(AppConfig.authorizationHeader, UserHardWare(DeviceInfo.getEmptyPlaceholder(), state))
        }
      } catch (e: Exception) { Timber.e(e, "patchUserHardWare") }
    }
  }
}

/**
 * The headband state and streams as the views and games read them; all of it comes from
 * HeadbandManager.
 */
object HeadbandBridge {
  fun onStateChange(): Observable<HeadbandStatus> = HeadbandManager.statusFlow
  fun onAttention(): Observable<Double> = HeadbandManager.attentionFlow
  fun onBrainWave(): Observable<BrainWave> = HeadbandManager.brainWaveFlow
  fun isStreaming(): Boolean = HeadbandManager.isStreaming
  val isContacted: Boolean get() = HeadbandManager.isContacted
  val isWearing: Boolean get() = HeadbandManager.isWearing
}
