/*
 * Reports whether a possibly null button layout shows any button or a visible checkbox prompt;
 * null yields false.
 */
package ui.dialog2

import com.afollestad.materialdialogs.internal.button.DialogActionButtonLayout
import android.view.View

fun DialogActionButtonLayout?.hasButtonsOrPrompt(): Boolean {
  return this?.let {
    // A visible prompt with blank text counts as absent.
    it.visibleButtons.isNotEmpty() || it.checkBoxPrompt.let { box -> box.visibility == View.VISIBLE && box.text.isNotBlank() }
  } ?: false
}
