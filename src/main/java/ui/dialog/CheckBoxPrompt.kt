package ui.dialog

import android.view.View
import android.widget.CheckBox
import androidx.annotation.StringRes
import androidx.core.widget.CompoundButtonCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.R
import com.afollestad.materialdialogs.utils.MDUtil

/**
 * Shows the check box prompt in the buttons layout of the dialog.
 *
 * @param promptRes String resource for the text of the check box.
 * @param promptText String for the text of the check box. This overrides the value set via [promptRes].
 * @param isChecked If true, the check box is checked initially. Default is false.
 * @param callback A function which will be called with the value of the check box when its state changes. The parameter
 *                 it receives is true if the check box is checked/selected.
 */
fun MaterialDialog.checkBoxPrompt(
    @StringRes promptRes: Int = 0,
    promptText: String? = null,
    isChecked: Boolean = false,
    callback: ((Boolean) -> Unit)?
): MaterialDialog {
    // The callback receives the new checked state on every change, not only on user clicks.
    MDUtil.assertOneSet("checkBoxPrompt", promptText, promptRes)
    view.buttonsLayout?.checkBoxPrompt?.apply {
        visibility = View.VISIBLE
        text = promptText ?: MDUtil.resolveString(this@checkBoxPrompt, promptRes, null, false)
        this.isChecked = isChecked
        this.setOnCheckedChangeListener { _, value -> callback?.invoke(value) }

        // Text color and typeface follow the dialog, applied after the text is set.
        with(MDUtil) { this@apply.maybeSetTextColor(this@checkBoxPrompt.windowContext, R.attr.md_color_content) }
        this@checkBoxPrompt.bodyFont?.let { setTypeface(it) }

        // Color the check box from the dialog theme
        val colors = MDUtil.resolveColors(this@checkBoxPrompt.windowContext, intArrayOf(R.attr.md_color_widget, R.attr.md_color_widget_unchecked))
        // Tint is built from the two theme colors; index 1 and index 0 follow the order of the
        // requested attributes.
        val iconTint = MDUtil.createColorSelector(this@checkBoxPrompt.windowContext, colors[1], colors[0])
        CompoundButtonCompat.setButtonTintList(this, iconTint)
    }
    return this
}

/**
 * Returns the attached check box prompt. Throws an exception if the dialog has no buttons layout.
 */
fun MaterialDialog.getCheckBoxPrompt(): CheckBox =
    view.buttonsLayout?.checkBoxPrompt
        ?: throw IllegalStateException("The dialog does not have an attached buttons layout.")
