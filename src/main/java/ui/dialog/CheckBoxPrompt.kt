package ui.dialog

import android.view.View
import android.widget.CheckBox
import androidx.annotation.StringRes
import c4.e
import c4.e_2
import f1.d_2
import q3.c_2
import q3.f_2

/**
 * Shows the check box prompt in the buttons layout of the dialog.
 *
 * @param promptRes String resource for the text of the check box.
 * @param promptText String for the text of the check box. This overrides the value set via [promptRes].
 * @param isChecked If true, the check box is checked initially. Default is false.
 * @param callback A function which will be called with the value of the check box when its state changes. The parameter
 *                 it receives is true if the check box is checked/selected.
 */
fun c_2.checkBoxPrompt(
    @StringRes promptRes: Int = 0,
    promptText: String? = null,
    isChecked: Boolean = false,
    callback: ((Boolean) -> Unit)?
): c_2 {
    // The callback receives the new checked state on every change, not only on user clicks.
    e_2.b("checkBoxPrompt", promptText, promptRes)
    j().buttonsLayout?.checkBoxPrompt?.apply {
        visibility = View.VISIBLE
        text = promptText ?: e_2.v(this@checkBoxPrompt, promptRes)
        this.isChecked = isChecked
        this.setOnCheckedChangeListener { _, value -> callback?.invoke(value) }

        // Text color and typeface follow the dialog, applied after the text is set.
        with(e_2) { this@apply.k(this@checkBoxPrompt.k(), f_2.i) }
        this@checkBoxPrompt.d()?.let { setTypeface(it) }

        // Color the check box from the dialog theme
        val colors = this@checkBoxPrompt.e(intArrayOf(f_2.k, f_2.l))
        // Tint is built from the two theme colors; index 1 and index 0 follow the order of the
        // requested attributes.
        val iconTint = e_2.c(this@checkBoxPrompt.k(), colors[1], colors[0])
        d_2.d(this, iconTint)
    }
    return this
}

/**
 * Returns the attached check box prompt. Throws an exception if the dialog has no buttons layout.
 */
fun c_2.getCheckBoxPrompt(): CheckBox =
    j().buttonsLayout?.checkBoxPrompt
        ?: throw IllegalStateException("The dialog does not have an attached buttons layout.")
