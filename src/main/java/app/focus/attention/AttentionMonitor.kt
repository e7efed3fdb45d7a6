/*
 * Counts each time attention drops to low while a headband session is running, and calls an
 * optional action at each drop. The count and the action are read at each drop, so setOnDoneAction
 * may be called before or after addStateListener.
 */
package app.focus.attention

import app.android.ui.addTo
import app.attention.isLow
import app.headband.HeadbandManager
import io.reactivex.android.schedulers.AndroidSchedulers

class AttentionMonitor: HeadbandCallbacks {
    private var listener: (() -> Unit)? = null
    private var lowAttentionNum = 0

    override fun getSignalCount(): Int {
        return lowAttentionNum
    }

    override fun addStateListener(headband: HeadbandSession) {
        // Starts as true, so a low reading only counts once attention has been normal in between
        var lowAttention = true
        headband.doWhileStarted {
            HeadbandManager.attentionFlow
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { attention ->
                    if (attention.isLow()) {
                        if (!lowAttention) {
                            lowAttention = true
                            // This runs before the increment, so a listener that reads
                            // getSignalCount sees the count without this drop.
                            listener?.invoke()
                            lowAttentionNum++
                        }
                    } else {
                        lowAttention = false
                    }

                }
                .addTo(it)
        }
    }

    override fun setOnDoneAction(action: () -> Unit) {
        listener = action
    }
}
