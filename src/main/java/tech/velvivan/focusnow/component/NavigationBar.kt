/*
 * Custom title bar that inflates a layout into a FrameLayout and caches its left back icon, center
 * title, and right icon or text slot. Public setters change text, visibility, icons, tint and
 * click listeners on these cached views. The mode flags decide which view of a paired image/text
 * slot receives a visibility change. After the first layout pass, a posted task adds a top margin
 * equal to the status bar height when the bar sits at the window's top edge.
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
import androidx.core.content.res.ResourcesCompat
import app.util.ScreenUtils
import app.android.ui.DensityUtils as StatusBarUtils
import tech.velvivan.focusnow.R

class NavigationBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var leftButton: ImageView
    private var leftButtonView: RelativeLayout
    private var rightButton: ImageView
    private var centerTextView: TextView
    private var rightButtonText: TextView
    private var navbarContainer: RelativeLayout
    private var rightButtonView: RelativeLayout
    /**
     * Chooses which left view setLeftButtonVisibility drives: false means the image button, true
     * means the btn_navbar_back_text view.
     */
    private var leftTextMode = false
    private var centerTextMode = true
    /**
     * When true, setRightButtonVisibility shows the image and hides the text; when false it does
     * the reverse.
     */
    private var rightButtonImgMode = true

    init {
        // Inflation must come first, because every findViewById below searches the views it adds
        // to this bar.
        View.inflate(context, R.layout.ui_navigation_bar, this)
        leftButton = findViewById(R.id.btn_navbar_back)
        leftButtonView = findViewById(R.id.btn_navbar_back_view)
        rightButton = findViewById(R.id.btn_navbar_share)
        centerTextView = findViewById(R.id.tv_content)
        navbarContainer = findViewById(R.id.navbar_container)
        rightButtonText = findViewById(R.id.btn_navbar_text)
        rightButtonView = findViewById(R.id.btn_navbar_share_view)
        // set up default right button and center text modes
        setRightButtonImgMode()
        setCenterTextViewMode()
        // push the bar below the status bar when it is drawn at the top of the window
        navbarContainer.post {
            val location = IntArray(2)
            navbarContainer.getLocationInWindow(location)
            // A y of 0 means the bar starts at the window's top edge; any other offset means
            // something already pushes it down, so no margin is added.
            if (location[1] == 0) {
                val statusBarHeight: Int = StatusBarUtils.getStatusBarHeight(context)
                // Inside this class LayoutParams resolves to FrameLayout.LayoutParams, so the cast
                // expects navbarContainer's parent to be a FrameLayout.
                val layoutParams = navbarContainer.layoutParams as LayoutParams
                // Example: a reported status bar height of 63 px gives a 63 px top margin, while a
                // reported 0 falls back to ScreenUtils.dp2px(context, 24f).
                layoutParams.setMargins(
                    0,
                    if (statusBarHeight == 0) ScreenUtils.dp2px(context, 24f) else statusBarHeight,
                    0,
                    0
                )
                // Reassigning layoutParams makes the view request a new layout so the margin takes
                // effect.
                navbarContainer.layoutParams = layoutParams
            }
        }
    }

    fun setRightButtonImgMode() {
        rightButtonImgMode = true
    }

    fun setCenterTextViewMode() {
        centerTextMode = true
    }

    fun setCenterContent(content: String) {
        setCenterTextViewMode()
        // An empty string returns early, leaving the previous title text and visibility as they
        // were.
        if (TextUtils.isEmpty(content)) {
            return
        }
        setCenterTextViewMode()
        centerTextView.visibility = View.VISIBLE
        centerTextView.text = content
    }

    fun setCenterContent(content: String, color: Int) {
        setCenterTextViewMode()
        // With empty content only the color is applied, so any existing title keeps showing in the
        // new color.
        if (TextUtils.isEmpty(content)) {
            centerTextView.setTextColor(color)
        } else {
            setCenterTextViewMode()
            centerTextView.visibility = View.VISIBLE
            centerTextView.text = content
            centerTextView.setTextColor(color)
        }
    }

    fun setCenterVisibility(visibility: Int) {
        centerTextView.visibility = visibility
    }

    fun setLeftButtonVisibility(visibility: Int) {
        // In text mode the icon becomes INVISIBLE, so it keeps its space while the text gets the
        // requested visibility; otherwise the icon gets it and the text is made INVISIBLE.
        if (leftTextMode) {
            leftButton.visibility = View.INVISIBLE
            findViewById<TextView>(R.id.btn_navbar_back_text).visibility = visibility
        } else {
            leftButton.visibility = visibility
            findViewById<TextView>(R.id.btn_navbar_back_text).visibility = View.INVISIBLE
        }
    }

    fun setRightButtonVisibility(visibility: Int) {
        // Whichever child is not active is set to GONE, so only one of icon or text can show
        // inside rightButtonView.
        if (rightButtonImgMode) {
            rightButton.visibility = visibility
            rightButtonView.visibility = visibility
            rightButtonText.visibility = GONE
        } else {
            rightButtonText.visibility = visibility
            rightButtonView.visibility = visibility
            rightButton.visibility = GONE
        }
    }

    fun replaceLeftButton(drawableId: Int, listener: OnClickListener?) {
        // A null listener hides the icon and clears both listeners so the back slot stops
        // reacting, and drawableId is then ignored.
        if (listener == null) {
            leftButton.visibility = View.GONE
            leftButton.setOnClickListener(null)
            leftButtonView.setOnClickListener(null)
        } else {
            leftButton.visibility = View.VISIBLE
            leftButton.setOnClickListener(listener)
            leftButtonView.setOnClickListener(listener)
            // A null theme is passed, so theme attributes inside the drawable are not resolved.
            leftButton.setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
        }
    }

    fun setLeftButtonOnClickListener(listener: OnClickListener?) {
        // Unlike replaceLeftButton, clearing here also removes any long-click listener from the
        // icon; a non-null listener keeps the current drawable.
        if (listener == null) {
            leftButton.visibility = View.GONE
            leftButtonView.setOnClickListener(null)
            leftButton.setOnClickListener(null)
            leftButton.setOnLongClickListener(null)
        } else {
            leftButton.visibility = View.VISIBLE
            leftButtonView.setOnClickListener(listener)
            leftButton.setOnClickListener(listener)
        }
    }

    /**
     * Forces image mode so a later setRightButtonVisibility shows the icon rather than the text,
     * and binds the listener to both the icon and its wrapper so either one receives the tap.
     */
    fun replaceRightButton(drawableId: Int, onClickListener: OnClickListener) {
        setRightButtonImgMode()
        rightButton.setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
        rightButton.setOnClickListener(onClickListener)
        rightButtonView.setOnClickListener(onClickListener)
    }

    fun setLeftButtonColorFilter(color: Int) {
        leftButton.setColorFilter(color)
    }

    fun setRightButtonColorFilter(color: Int) {
        rightButton.setColorFilter(color)
    }

    /**
     * Looks up btn_navbar_share again instead of using rightButton and casts it to ImageButton?,
     * giving null if the id is not found.
     */
    fun getRightIconView(): ImageButton? =
        findViewById<View>(R.id.btn_navbar_share) as ImageButton?
}
