/*
 * A compound text field: a ConstraintLayout inflates a layout holding an EditText (et_content) and
 * a clear ImageView (btn_clear), then applies any styled attributes to them. Visibility of the
 * clear button is set in three places: the text watcher (by text alone), the EditText's focus
 * listener and this layout's own onFocusChanged (each by text and focus). Clicking the button
 * empties the text through a click-throttling listener, and that change runs the watcher, which
 * then hides the button. Every accessor finds the child views by id on each call.
 */
package tech.velvivan.focusnow.ui.widget

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.velvivan.focusnow.R

class ClearableEditText2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        const val TAG = "ClearableEditText"
    }

    init {
        // Must run before any findViewById below, since the children only exist after inflation
        // attaches them to this layout.
        ViewGroup.inflate(context, R.layout.ui_clearable_edit_text2, this)

        // 解析属性
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ClearableEditText)
            // Indices are positions in the ClearableEditText styleable array; the -1 defaults mean
            // the attribute was not set, except for colours, which are checked with hasValue.
            val editTextSize = typedArray?.getDimension(5, -1F)
            val editTextColor = typedArray?.getColor(3, -1)
            val clearDrawable = typedArray?.getResourceId(1, -1)
            val hint = typedArray?.getString(0)
            val hintTextColor = typedArray?.getColor(4, -1)
            val hasEditTextColor = typedArray.hasValue(3)
            val hasHintTextColor = typedArray.hasValue(4)
            val editTextPaddingLeft = typedArray?.getDimension(6, -1F)
            typedArray.recycle()

            // 字体大小
            if (editTextSize!! > 0) {
                findViewById<EditText>(R.id.et_content).setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextSize)
            }
            // EditText左边距
            if (editTextPaddingLeft!! >= 0) {
                findViewById<EditText>(R.id.et_content).setPadding(editTextPaddingLeft.toInt(), 0, 0, 0)
            }
            // 字体颜色
            if (editTextColor != null && hasEditTextColor) {
                findViewById<EditText>(R.id.et_content).setTextColor(editTextColor!!)
            }
            // 清除键
            if (clearDrawable!! > 0) {
                findViewById<ImageView>(R.id.btn_clear).setImageResource(clearDrawable)
            }
            // 提示文字
            if (!TextUtils.isEmpty(hint)) {
                setHint(hint!!)
            }
            // 提示文字颜色
            if (hintTextColor != null && hasHintTextColor) {
                findViewById<EditText>(R.id.et_content).setHintTextColor(hintTextColor!!)
            }

        } else {
            // Without attributes the hint is cleared to an empty string.
            setHint("")
        }

        // Starts hidden whatever the initial text; the listeners below take over from here.
        findViewById<ImageView>(R.id.btn_clear).visibility = View.INVISIBLE
        // Overwrites any input type set earlier, so callers wanting another type must call
        // setInputType after construction.
        setInputType(InputType.TYPE_CLASS_TEXT)
        setSubscriber()

        addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                            s: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                    // Shows the button whenever there is text, regardless of focus, so
                    // setText("a") from code makes it visible even in an unfocused field.
                    override fun afterTextChanged(s: Editable) {
                        val str = findViewById<EditText>(R.id.et_content).text
                        if (str.isNotEmpty()) {
                            findViewById<ImageView>(R.id.btn_clear).visibility = View.VISIBLE
                        } else {
                            findViewById<ImageView>(R.id.btn_clear).visibility = View.INVISIBLE
                        }
                    }
                }
            )

        // The button shows only when the inner field gains focus and has text; losing focus hides
        // it even when text remains.
        findViewById<EditText>(R.id.et_content).setOnFocusChangeListener { _, hasFocus ->
            val s = findViewById<EditText>(R.id.et_content).text
            if (s.isNotEmpty() && hasFocus) {
                Log.i(TAG, "FocusChanged1")
                findViewById<ImageView>(R.id.btn_clear).visibility = View.VISIBLE
            } else {
                Log.i(TAG, "FocusChanged2")
                findViewById<ImageView>(R.id.btn_clear).visibility = View.INVISIBLE
            }
        }
    }

    private fun setSubscriber() {
        // 200 is the throttle interval in milliseconds.
        findViewById<ImageView>(R.id.btn_clear).setOnClickListener(ClearOnClickListener(200, this))
    }

    fun getText(): String {
        return findViewById<EditText>(R.id.et_content).text.toString()
    }

    /** Kotlin callers read and set the text and hint as properties too. */
    @get:JvmName("textValue") val text: String get() = getText()

    /**
     * The JvmName renames keep the property accessors from clashing on the JVM with the explicit
     * getHint() and setHint(String) methods.
     */
    @get:JvmName("hintValue") @set:JvmName("hintValue") var hint: String
        get() = getHint()
        set(value) = setHint(value)

    fun getHint(): String {
        return findViewById<EditText>(R.id.et_content).hint.toString()
    }

    fun setText(text: String) {
        findViewById<EditText>(R.id.et_content).setText(text)
    }

    fun setHint(hint: String) {
        findViewById<EditText>(R.id.et_content).hint = hint
    }

    fun setHint(hint: SpannableString) {
        findViewById<EditText>(R.id.et_content).hint = hint
    }

    fun setTextClor(i: Int) {
        findViewById<EditText>(R.id.et_content).setTextColor(i)
    }

    fun setInputType(i: Int) {
        findViewById<EditText>(R.id.et_content).inputType = i
    }

    fun setMaxLength(i: Int) {
        // Replaces the whole filter array, so any filters set before are dropped.
        findViewById<EditText>(R.id.et_content).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(i))
    }

    fun getEditText(): EditText = findViewById(R.id.et_content)

    fun setTextLetterSpacing(spacing: Float) {
        getEditText().letterSpacing = spacing
    }

    /**
     * Watchers accumulate; the init block registers its own through this method, and later callers
     * add to it.
     */
    fun addTextChangedListener(watcher: TextWatcher) {
        findViewById<EditText>(R.id.et_content).addTextChangedListener(watcher)
    }

    fun isEmpty(): Boolean {
        val s = findViewById<EditText>(R.id.et_content).text
        return s.isEmpty()
    }

    fun isNotEmpty(): Boolean {
        val s = findViewById<EditText>(R.id.et_content).text
        return s.isNotEmpty()
    }

    // Clears the text, ignoring clicks that come within the given interval of the last one
    class ClearOnClickListener(private val interval: Long, private val owner: ClearableEditText2) : View.OnClickListener {

        /**
         * Starting at 0 means the first click always passes, since the current time is far beyond
         * the interval.
         */
        private var lastClickTime: Long = 0

        override fun onClick(v: View?) {
            val currentTime = System.currentTimeMillis()
            // Strict comparison: with an interval of 200, clicks at 1000 and 1150 clear once, a
            // click at 1200 is ignored, and one at 1201 clears again.
            if (currentTime - lastClickTime > interval) {
                lastClickTime = currentTime
                // Clearing fires afterTextChanged, which hides the button because the text is now
                // empty.
                owner.findViewById<EditText>(R.id.et_content).text.clear()
            }
        }
    }

    /**
     * This handles focus of the layout itself, separate from the EditText's listener; the button
     * stays visible only on a gain with text, and every other case falls through to hide it.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        Log.i(TAG, "FocusChanged3")
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)

        if (gainFocus) {
            val s = findViewById<EditText>(R.id.et_content).text
            if (s.isNotEmpty()) {
                findViewById<ImageView>(R.id.btn_clear).visibility = View.VISIBLE
                return
            }
        }

        findViewById<ImageView>(R.id.btn_clear).visibility = View.INVISIBLE
    }
}
