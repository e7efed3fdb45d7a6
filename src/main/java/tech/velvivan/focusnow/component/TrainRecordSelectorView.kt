/*
 * Switches between two content groups from a two-sided selector. Four round buttons from the
 * inflated layout form a left pair and a right pair. A tap toggles which of gp_daily and gp_more
 * is visible and forwards the chosen State and its index to one optional callback.
 */
package tech.velvivan.focusnow.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.Group
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import tech.velvivan.focusnow.R

class TrainRecordSelectorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Clicks read this field at tap time, so it can be set before or after attach; with none set,
     * clicks only switch groups.
     */
    private var listener: ((State, Int) -> Unit)? = null

    init {
        View.inflate(getContext(), R.layout.train_selector, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Handlers are bound on attach rather than in init, so the buttons do nothing until the
        // view is in a window, and each reattach rebinds the same handlers.
        findViewById<QMUIRoundButton>(R.id.qb_left_deep).setOnClickListener {
            findViewById<Group>(R.id.gp_daily).visibility = View.VISIBLE
            findViewById<Group>(R.id.gp_more).visibility = View.GONE
            // Both left buttons act the same way, showing gp_daily, hiding gp_more and reporting
            // State.Daily with index 0; the right pair does the opposite with State.More and 1.
            listener?.invoke(State.Daily, 0)
        }
        findViewById<QMUIRoundButton>(R.id.qb_left_shallow).setOnClickListener {
            findViewById<Group>(R.id.gp_daily).visibility = View.VISIBLE
            findViewById<Group>(R.id.gp_more).visibility = View.GONE
            listener?.invoke(State.Daily, 0)
        }
        findViewById<QMUIRoundButton>(R.id.qb_right_deep).setOnClickListener {
            findViewById<Group>(R.id.gp_daily).visibility = View.GONE
            findViewById<Group>(R.id.gp_more).visibility = View.VISIBLE
            listener?.invoke(State.More, 1)
        }
        findViewById<QMUIRoundButton>(R.id.qb_right_shallow).setOnClickListener {
            findViewById<Group>(R.id.gp_daily).visibility = View.GONE
            findViewById<Group>(R.id.gp_more).visibility = View.VISIBLE
            listener?.invoke(State.More, 1)
        }
    }

    fun setTabSelectedListener(stateListener: (State, Int) -> Unit) {
        listener = stateListener
    }

    /**
     * Sealed with two singleton objects, so a when over State is exhaustive once it covers Daily
     * and More.
     */
    sealed class State {
        object Daily : State()
        object More : State()
    }
}
