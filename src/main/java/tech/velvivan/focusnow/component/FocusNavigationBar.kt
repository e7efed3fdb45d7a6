/*
 * Builds a top navigation bar by inflating focus_ui_navigation_bar into this FrameLayout and
 * keeping references to a left icon, a right button that shows either an image or text, and a
 * centre title. The right side is driven by the rightBtnImgMode flag: most right-button methods
 * set the flag first, then setRightButtonVisibility reads it to decide which view to show and
 * which to hide with GONE. Left-icon and right-button listeners go on both the inner view and its
 * surrounding RelativeLayout, so a tap on either one fires the same listener. The container's top
 * margin is applied from runnables posted to the container, so it is applied only after the view
 * has a place in its window.
 */
package tech.velvivan.focusnow.component

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import app.android.ui.DensityUtils
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R

class FocusNavigationBar: FrameLayout {

    private var navbarContainer: RelativeLayout
    private var leftBtn: ImageView
    private var leftBtnView: RelativeLayout
    private var rightBtn: ImageView
    private var rightBtnText: TextView
    private var rightBtnView: RelativeLayout
    private var centerTextView: TextView

    private var isMarginEnable: Boolean = true

    /**
     * Selects whether setRightButtonVisibility and setRightButtonOnClickListener act on the image
     * view or the text view; the constructor starts it in image mode.
     */
    private var rightBtnImgMode: Boolean = true
    private var leftTextMode: Boolean = false
    private var centerTextMode: Boolean = true

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.focus_ui_navigation_bar, this)
        leftBtn = findViewById(R.id.btn_navbar_back)
        leftBtnView = findViewById(R.id.btn_navbar_back_view)
        rightBtn = findViewById(R.id.btn_navbar_share)
        centerTextView = findViewById(R.id.tv_content)
        navbarContainer = findViewById(R.id.navbar_container)
        rightBtnText = findViewById(R.id.btn_navbar_text)
        rightBtnView = findViewById(R.id.btn_navbar_share_view)
        setRightButtonImgMode()
        setCenterTextViewMode()
        setMarginEnable(true)
    }

    /**
     * A null listener hides the icon and clears both listeners without loading the drawable;
     * otherwise the icon is shown, both views get the listener and the drawable is swapped.
     */
    fun replaceLeftButton(drawableId: Int, listener: OnClickListener?) {
        if (listener == null) {
            leftBtn.visibility = GONE
            leftBtn.setOnClickListener(null)
            leftBtnView.setOnClickListener(null)
        } else {
            leftBtn.visibility = VISIBLE
            leftBtn.setOnClickListener(listener)
            leftBtnView.setOnClickListener(listener)
            leftBtn.setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
        }
    }

    /**
     * Changes only the icon and forces it visible; listeners are left untouched.
     */
    fun replaceLeftButtonDrawable(drawableId: Int) {
        leftBtn.visibility = VISIBLE
        leftBtn.setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
    }

    /**
     * Setting image mode before setRightButtonVisibility makes that call show the icon and hide
     * the text view with GONE.
     */
    fun replaceRightButton(drawableId: Int, onClickListener: OnClickListener) {
        setRightButtonImgMode()
        setRightButtonVisibility(VISIBLE)
        rightBtn.setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
        rightBtn.setOnClickListener(onClickListener)
        rightBtnView.setOnClickListener(onClickListener)
    }

    /**
     * Sets the flag without touching visibility, so a text view already shown stays visible until
     * setRightButtonVisibility is called again.
     */
    fun replaceRightButtonDrawable(drawableId: Int) {
        setRightButtonImgMode()
        rightBtn.setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
    }

    /**
     * @param content 頁面標題
     * @param color 設定textColor
     */
    fun setCenterContentWithColor(content: String, color: Int) {
        setCenterTextViewMode()
        // An empty title keeps the current text and visibility and only applies the colour.
        if (TextUtils.isEmpty(content)) {
            centerTextView.setTextColor(color)
            return
        }
        setCenterTextViewMode()
        centerTextView.visibility = VISIBLE
        centerTextView.text = content
        centerTextView.setTextColor(color)
    }

    fun setCenterTextViewMode() {
        centerTextMode = true
    }

    fun getRightIconView(): ImageButton? {
        return findViewById(R.id.btn_navbar_share)
    }

    fun setRightButtonImgMode() {
        rightBtnImgMode = true
    }

    fun setRightButtonTextMode() {
        rightBtnImgMode = false
    }

    /**
     * color is a resource id resolved through the application context, unlike
     * setRightButtonTextColorAndListener which takes a colour value; size goes to textSize, which
     * is in scaled pixels.
     */
    fun setRightButtonTextStyle(color: Int, size: Float) {
        rightBtnText.setTextColor(ContextCompat.getColor(FocusApp.getAppContext(), color))
        rightBtnText.textSize = size
    }

    fun setRightButtonTextAndListener(text: String, listener: OnClickListener?) {
        setRightButtonTextMode()
        setRightButtonVisibility(VISIBLE)
        rightBtnText.text = text
        setRightButtonVisibility(VISIBLE)
        rightBtnView.setOnClickListener(listener)
        rightBtnText.setOnClickListener(listener)
    }

    /**
     * Only the container receives the listener here, so a listener set earlier on the text view
     * stays attached.
     */
    fun setRightButtonTextColorAndListener(text: String, onClickListener: OnClickListener, color: Int) {
        setRightButtonTextMode()
        setRightButtonVisibility(VISIBLE)
        rightBtnText.text = text
        rightBtnText.setTextColor(color)
        rightBtnView.setOnClickListener(onClickListener)
    }

    /**
     * @param content 頁面標題
     */
    fun setCenterContent(content: String) {
        setCenterTextViewMode()
        // An empty title leaves the current text and visibility unchanged.
        if (TextUtils.isEmpty(content)) {
            return
        }
        setCenterTextViewMode()
        centerTextView.visibility = VISIBLE
        centerTextView.text = content
    }

    fun setCenterContentColor(color: Int) {
        centerTextView.setTextColor(color)
    }

    fun setCenterVisibility(visibility: Int) {
        centerTextView.visibility = visibility
    }

    fun setLeftButtonColorFilter(color: Int) {
        leftBtn.setColorFilter(color)
    }

    fun setLeftButtonOnClickListener(listener: OnClickListener?) {
        if (listener == null) {
            leftBtn.visibility = GONE
            leftBtnView.setOnClickListener(null)
            leftBtn.setOnClickListener(null)
        } else {
            leftBtn.visibility = VISIBLE
            leftBtnView.setOnClickListener(listener)
            leftBtn.setOnClickListener(listener)
        }
    }

    /**
     * leftTextMode picks whether the icon or the btn_navbar_back_text view receives the requested
     * visibility; the other becomes INVISIBLE, which keeps its space in the layout.
     */
    fun setLeftButtonVisibility(visibility: Int) {
        if (leftTextMode) {
            leftBtn.visibility = INVISIBLE
            findViewById<TextView>(R.id.btn_navbar_back_text).visibility = visibility
        } else {
            leftBtn.visibility = visibility
            findViewById<TextView>(R.id.btn_navbar_back_text).visibility = INVISIBLE
        }
    }

    fun setMarginEnable(isEnable: Boolean) {
        isMarginEnable = isEnable
        // The params object is read once and changed inside the posted runnables; the cast
        // requires navbarContainer's parent to be a FrameLayout.
        val params: FrameLayout.LayoutParams = navbarContainer.layoutParams as FrameLayout.LayoutParams
        if (isEnable) {
            // Running this later via post lets getLocationInWindow report the placed position
            // rather than an unlaid-out one.
            val runnable = Runnable {
                if (!isEnable) {
                    return@Runnable
                }
                // 位於視窗頂端時，以狀態列高度作為上邊距
                val location = IntArray(2)
                navbarContainer.getLocationInWindow(location)
                // Only a container whose top is at y = 0 in its window gets the status-bar height
                // as its top margin; one laid out lower, say at y = 168, keeps its margin as it
                // was.
                if (location[1] == 0) {
                    var statusBarHeight: Int = QMUIStatusBarHelper.getStatusbarHeight(context)
                    // A zero result falls back to 24dp.
                    if (statusBarHeight == 0) {
                        statusBarHeight = DensityUtils.dp2px(context, 24f)
                    }
                    params.setMargins(0, statusBarHeight, 0, 0)
                    navbarContainer.layoutParams = params
                }
            }
            navbarContainer.post(runnable)
        } else {
            // Clearing runs through post as well, so it queues behind any earlier enabling
            // runnable on the same view and the later call wins.
            navbarContainer.post(Runnable {
                if (isEnable) {
                    return@Runnable
                }
                params.setMargins(0, 0, 0, 0)
                navbarContainer.layoutParams = params
            })
        }
    }

    fun setRightButtonColorFilter(color: Int) {
        rightBtn.setColorFilter(color)
    }

    /**
     * Null hides the right side in the current mode and clears all three listeners; otherwise the
     * container always gets the listener, and only the view matching rightBtnImgMode gets it too,
     * while the other one's listener is cleared.
     */
    fun setRightButtonOnClickListener(listener: OnClickListener?) {
        if (listener == null) {
            setRightButtonVisibility(GONE)
            rightBtnView.setOnClickListener(null)
            rightBtn.setOnClickListener(null)
            rightBtnText.setOnClickListener(null)
        } else {
            setRightButtonVisibility(VISIBLE)
            rightBtnView.setOnClickListener(listener)
            if (rightBtnImgMode) {
                rightBtn.setOnClickListener(listener)
                rightBtnText.setOnClickListener(null)
            } else {
                rightBtnText.setOnClickListener(listener)
                rightBtn.setOnClickListener(null)
            }
        }
    }

    /**
     * Shows static text: setRightTextClickable(false) disables the text and container, so
     * listeners stay attached but the disabled views do not fire clicks.
     */
    fun setRightButtonToText(text: String) {
        setRightButtonTextMode()
        setRightButtonVisibility(VISIBLE)
        rightBtnText.text = text
        setRightTextClickable(false)
    }

    /**
     * Image mode applies the visibility to the icon and container and sets the text to GONE; text
     * mode does the reverse, e.g. INVISIBLE in text mode leaves text and container INVISIBLE and
     * the icon GONE.
     */
    fun setRightButtonVisibility(visibility: Int) {
        if (rightBtnImgMode) {
            rightBtn.visibility = visibility
            rightBtnView.visibility = visibility
            rightBtnText.visibility = GONE
        } else {
            rightBtnText.visibility = visibility
            rightBtnView.visibility = visibility
            rightBtn.visibility = GONE
        }
    }

    /**
     * Enables or disables the text and its container together, so a click on either area behaves
     * the same.
     */
    fun setRightTextClickable(clickAble: Boolean) {
        if (!clickAble) {
            rightBtnText.isEnabled = false
            rightBtnView.isEnabled = false
        } else {
            rightBtnText.isEnabled = true
            rightBtnView.isEnabled = true
        }
    }
}
