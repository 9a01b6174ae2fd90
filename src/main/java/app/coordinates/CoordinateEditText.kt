package app.coordinates

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

/**
 * One field of a coordinate row (degrees, a grid letter, an easting...). Input that does not
 * match the configured pattern is refused; the row hears when the field gets or loses text and
 * focus.
 */
open class CoordinateEditText(context: Context, listener: Listener? = null) : AppCompatEditText(context) {

    interface Listener {
        fun onEnableChanged(enable: Boolean)
        fun onFocusChanged(hasFocus: Boolean)
    }

    private var rowListener: Listener? = listener
    private var accepted = ""

    var configuration: CoordinateField.Configuration? = null
        set(value) {
            field = value
            value ?: return
            value.listener?.let { rowListener = it }
            inputType = value.inputType
            hint = value.placeholder ?: value.example ?: value.maxValue
            val length = if (value.maxLength > 0) value.maxLength else value.precision
            filters = listOfNotNull(value.filter, length.takeIf { it > 0 }?.let { InputFilter.LengthFilter(it) }).toTypedArray()
            imeOptions = if (value.isNextFieldOnReturn) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        }

    var config: CoordinateField.Configuration?
        get() = configuration
        set(value) {
            configuration = value
        }

    init {
        isSingleLine = true
        setOnFocusChangeListener { _, hasFocus -> rowListener?.onFocusChanged(hasFocus) }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                val pattern = configuration?.let { it.regex ?: it.pattern }?.takeIf { it.pattern.isNotEmpty() }
                if (pattern != null && !pattern.matches(text)) {
                    s.replace(0, s.length, accepted)
                    return
                }
                val hadText = accepted.isNotEmpty()
                accepted = text
                if (hadText != text.isNotEmpty()) rowListener?.onEnableChanged(text.isNotEmpty())
            }
        })
    }

    fun clearText() {
        setText("")
    }

    fun focusAndShowKeyboard() {
        requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

/** A coordinate field as the coordinate views create it, with its [Configuration]. */
class CoordinateField(context: Context, listener: Listener? = null) : CoordinateEditText(context, listener) {

    /**
     * [pattern] (or [regex]) the whole text must match, an empty pattern accepts anything;
     * [precision] or [maxLength] caps the length; [maxValue], [example] or [placeholder] is shown
     * as hint.
     */
    class Configuration(
        val pattern: Regex? = null,
        val precision: Int = 0,
        val maxValue: String? = null,
        val nextFieldOnReturn: Boolean = true,
        val maxLength: Int = 0,
        val example: String? = null,
        val inputType: Int = InputType.TYPE_CLASS_NUMBER,
        val filters: InputFilter? = null,
        val listener: Listener? = null,
        val regex: Regex? = null,
        val placeholder: String? = null,
        val isNextFieldOnReturn: Boolean = nextFieldOnReturn,
        val filter: InputFilter? = filters,
    )
}
