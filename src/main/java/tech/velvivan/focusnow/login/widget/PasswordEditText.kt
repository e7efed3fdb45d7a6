/*
 * A compound view that inflates a layout holding a password field and a toggle icon, applies
 * optional styled attributes, and switches the field between masked and visible input when the
 * icon is tapped. The two shorter constructors pass null attributes and a zero style to the
 * three-argument one, which reads the attributes once and wires both listeners. The click handler
 * flips isPassWordVisible and swaps the icon and input type together. A text watcher picks the
 * typeface from the current length. Callers reach the inner field through the accessor methods.
 */
package tech.velvivan.focusnow.login.widget

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import kotlinx.android.synthetic.main.focus_password_edit_text_layout.view.*
import tech.velvivan.focusnow.R

class PasswordEditText : FrameLayout {
    /**
     * Starts false to match the masked input type and the invisible icon set in the constructor;
     * only togglePasswordVisibility changes it.
     */
    private var isPassWordVisible = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * instantiation with specified attributes
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        inflate(context, R.layout.focus_password_edit_text_layout, this)
        password.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        // Set after the input type, so an empty field shows its hint in the default face until the
        // watcher switches it.
        password.typeface = Typeface.DEFAULT
        run {
            // Indices are read by number: 0 invisible icon, 1 text colour, 2 hint colour, 3 text
            // size, 4 hint, 5 visible icon.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasswordEditText)
            /**
             * read defined text size.
             * <pre>datatype: dimension: 30px</pre>
             */
            val textSize = typedArray.getDimension(3, -1f)
            /**
             * read defined text color.
             * <pre>datatype: color: #F00</pre>
             */
            val textColor = typedArray.getColor(1, -1)
            /**
             * read defined password hint
             * <pre>datatype: String</pre>
             */
            val passwordHint = typedArray.getString(4)
            /**
             * read defined hint color
             * <pre>datatype: color: #F00</pre>
             */
            val hintColor = typedArray.getColor(2, -1)
            /**
             * read defined visible icon
             * <pre>datatype: drawable: Integer</pre>
             */
            val visibleIcon = typedArray.getResourceId(5,
                R.drawable.focus_ic_visible_gray)
            /**
             * read defined invisible icon
             * <pre>datatype: drawable: Integer</pre>
             */
            val invisibleIcon = typedArray.getResourceId(0,
                R.drawable.focus_ic_invisible_gray)
            val hasTextColor = typedArray.hasValue(1)
            val hasHintColor = typedArray.hasValue(2)
            // Every value is copied into a local first, because the typed array must not be read
            // after recycle.
            typedArray.recycle()
            // The invisible icon is shown first, pairing with the masked state.
            iv_password_visible.setImageResource(invisibleIcon)
            // The -1 default marks an undeclared size; a declared size is applied in raw pixels,
            // so 30px stays 30 on any screen density.
            if (textSize > 0) {
                password.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            // A colour is applied only when declared, so opaque white (-1 as an Int) applies too.
            if (hasTextColor) {
                password.setTextColor(textColor)
            }
            // A null or empty hint keeps whatever hint the inflated layout already has.
            if (!TextUtils.isEmpty(passwordHint)) {
                password.hint = passwordHint
            }
            if (hasHintColor) {
                password.setHintTextColor(hintColor)
            }
            // The resolved icon ids are captured here, so the toggle uses the attribute values
            // rather than the fallback drawables.
            iv_password_visible.setOnClickListener { v: View? ->
                togglePasswordVisibility(
                    invisibleIcon,
                    visibleIcon,
                    v
                )
            }
            password.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Reads the whole field's length instead of the change counts. For example,
                // deleting the last character gives a length of 0 and the default face. Length is
                // never negative, so one of the two branches always runs.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val editable = password.text
                    val passwordLength = editable.length
                    if (passwordLength > 0) {
                        password.setTypeface(Typeface.MONOSPACE)
                    } else if (passwordLength == 0) {
                        password.setTypeface(Typeface.DEFAULT)
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
        }
    }

    /**
     * On hiding, the default face is restored only for an empty field; otherwise the watcher's
     * monospace stays.
     */
    private fun togglePasswordVisibility(invisibleIcon: Int, visibleIcon: Int, view: View?) {
        if (isPassWordVisible) {
            isPassWordVisible = false
            iv_password_visible.setImageResource(invisibleIcon)
            password.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            val editable = password.text
            val passwordLength = editable.length
            if (passwordLength == 0) {
                password.setTypeface(Typeface.DEFAULT)
            }
        } else {
            isPassWordVisible = true
            iv_password_visible.setImageResource(visibleIcon)
            password.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
        }
    }

    /**
     * Adds the listener beside the internal watcher rather than replacing it, so typeface
     * switching keeps working.
     */
    fun addEditListener(listener: TextWatcher) {
        password.addTextChangedListener(listener)
    }

    /**
     * Returns the inner field itself, so changes made by callers act on the live view.
     */
    fun getPWEditText(): EditText = this.password

    /**
     * get user input password
     *
     * @return : String
     */
    fun getPassWord(): String = password.text.toString()

    /**
     * Affects only the entered text; the hint colour is set only from the hint colour attribute.
     */
    fun setTextColor(color: Int) {
        password.setTextColor(color)
    }

}
