/*
 * Shows the headband's connection state as an icon and keeps it current while the view is attached
 * to a window. The icon set is picked once from the view's styled attribute, indexing into
 * StatusType, and checkHeadbandState maps HeadbandBridge flags to one icon of that set. It runs
 * after inflation and again on every state-change or attention event from HeadbandBridge. Each
 * check also records a numeric code in statusForAnalytics for other code to read.
 */
package tech.velvivan.focusnow.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import app.headband.HeadbandBridge
import app.android.ui.addTo
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber
import tech.velvivan.focusnow.R
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus

class HeadbandStatusView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

  /**
   * One drawable set per theme, in declaration order, because the styled attribute picks an entry
   * by ordinal; a 0 resource means no icon, which setImageCheckEmpty turns into a cleared image.
   */
  enum class StatusType(
    @DrawableRes private val connectedIcon: Int,
    @DrawableRes private val lowPowerIcon: Int,
    @DrawableRes private val addIcon: Int,
    @DrawableRes private val disconnectedIcon: Int,
    @DrawableRes private val notContactedIcon: Int
  ) {
    NORMAL(
      R.drawable.ic_headband_connected,
      R.drawable.ic_headband_low_power,
      R.drawable.ic_headband_add,
      R.drawable.ic_headband_disconnected,
      0
    ),

    WHITE(
      R.drawable.ic_headband_connected_white,
      R.drawable.ic_headband_low_power_white,
      R.drawable.ic_headband_add_white,
      R.drawable.ic_headband_disconnected_white,
      R.drawable.ic_headband_not_contacted_white
    ),

    BLACK(
      R.drawable.ic_headband_connected_black,
      R.drawable.ic_headband_low_power_black,
      R.drawable.ic_headband_add_black,
      R.drawable.ic_headband_disconnected_black,
      R.drawable.ic_headband_not_contacted_black
    );

    @DrawableRes
    fun getConnectedIcon() = connectedIcon

    @DrawableRes
    fun getLowPowerIcon() = lowPowerIcon

    @DrawableRes
    fun getAddIcon() = addIcon

    @DrawableRes
    fun getDisconnectedIcon() = disconnectedIcon

    @DrawableRes
    fun getNotContactedIcon() = notContactedIcon
  }

  /**
   * Codes written to statusForAnalytics; checkHeadbandState writes only statusContacted,
   * statusNonConfigured and statusLowPower.
   */
  private val statusConnected = 1
  private val statusContacted = 2
  private val statusDisconnected = 3
  private val statusLowPower = 4
  private val statusNonConfigured = 5

  /**
   * Starts at 4, the same value as statusLowPower, until the first check runs.
   */
  var statusForAnalytics = 4

  private var statusType = StatusType.NORMAL

  private val compositeDisposable = CompositeDisposable()


  init {
    val attributeSet = context.obtainStyledAttributes(attrs, R.styleable.HeadbandStatusView, defStyleAttr, 0)
    // A missing attribute falls back to UNSET_STATUS, ordinal 0, so NORMAL is used.
    val iconTheme = attributeSet.getInteger(0, UNSET_STATUS)
    // The attribute value must lie in 0..2; anything else throws ArrayIndexOutOfBoundsException
    // from values().
    statusType = StatusType.values()[iconTheme]
    attributeSet.recycle()

    scaleType = ScaleType.CENTER_CROP
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    // Runs only for XML inflation; a view built in code shows no icon until the first bridge event
    // arrives.
    checkHeadbandState()
  }

  /**
   * Subscriptions are made per attach and live in compositeDisposable, so a reattached view
   * listens again.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    HeadbandBridge.onStateChange()
      .subscribe(
        { onHeadbandStateChanged(this, it) },
        ::logStateError
      ).addTo(compositeDisposable)

    HeadbandBridge.onAttention()
      .subscribe(
        { onAttentionChanged(this, it) },
        ::logAttentionError
      ).addTo(compositeDisposable)
  }


  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // clear() disposes the subscriptions but leaves the container usable for the next attach,
    // unlike dispose().
    compositeDisposable.clear()
  }

  private fun onHeadbandStateChanged(
    thiz: HeadbandStatusView,
    headbandStatus: HeadbandStatus
  ) {
    Timber.d("HeadbandStatusView, onStateChange $headbandStatus")
    thiz.checkHeadbandState()
  }

  private fun logStateError(e: Throwable) {
    Timber.e(e, "HeadbandStatusView，monitorHeadbandStatus onStateChange")
  }

  /**
   * The attention value is ignored; each event only triggers a re-check of the bridge flags.
   */
  private fun onAttentionChanged(
    thiz: HeadbandStatusView,
    attention: Double,
  ) {
    thiz.checkHeadbandState()
  }

  private fun logAttentionError(e: Throwable) {
    Timber.e(e, "HeadbandStatusView，monitorHeadbandStatus onAttention")
  }


  /**
   * Flags are checked in order: contacted and streaming, then contacted only, else everything
   * else, so streaming without contact falls to the last branch.
   */
  private fun checkHeadbandState() {
    if (HeadbandBridge.isContacted && HeadbandBridge.isStreaming()) {
      statusForAnalytics = statusContacted
      // This branch shows the theme's low-power icon and records statusContacted (2).
      setImageCheckEmpty(statusType.getLowPowerIcon())
    } else if (HeadbandBridge.isContacted) {
      statusForAnalytics = statusNonConfigured
      setImageCheckEmpty(statusType.getConnectedIcon())
    } else {
      statusForAnalytics = statusLowPower
      setImageCheckEmpty(statusType.getDisconnectedIcon())
    }
  }

  private fun setImageCheckEmpty(@DrawableRes icon: Int) {
    // Only NORMAL has a 0 entry, its not-contacted icon, which this method would show as an empty
    // image.
    if (icon == 0) {
      setImageDrawable(null)
    } else {
      setImageDrawable(ContextCompat.getDrawable(context, icon))
    }
  }

  companion object {
    const val UNSET_STATUS = 0
  }

}
