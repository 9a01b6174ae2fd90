package ui.dialog2

import com.afollestad.materialdialogs.internal.button.DialogActionButtonLayout
import views.hasContent

fun DialogActionButtonLayout?.hasButtonsOrPrompt(): Boolean {
  // A null layout counts as having neither buttons nor a checkbox prompt.
  return this?.let {
    it.visibleButtons.isNotEmpty() || it.checkBoxPrompt.hasContent()
  } ?: false
}
