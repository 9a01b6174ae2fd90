package app.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zendelix.gozo.R
import app.display.DimensionUtils
import java.util.Locale

/**
 * Sets the string to the system clipboard.
 *
 * @param context      the context to use
 * @param showToast    show a toast with an informations text
 */
fun String.copyToClipboard(context: Context, showToast: Boolean = true) {
    // Without a clipboard service nothing is copied and no toast is shown.
    val clipboardManager = ContextCompat.getSystemService(context, ClipboardManager::class.java) ?: return
    // "text" is only the clip's description label, not its content.
    val clip = ClipData.newPlainText("text", this)
    clipboardManager.setPrimaryClip(clip)
    if (showToast) {
        val toast = Toast.makeText(context, R.string.action_copied_to_clipboard, Toast.LENGTH_SHORT)
        // Anchored bottom-centre and lifted 90 dp, converted to pixels for the current display
        // density.
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DimensionUtils.dpToPixelSize(context, 90f))
        toast.show()
    }
}

/**
 * Returns the string with its first character in title case
 */
fun String.capitalize(): String =
    if (isNotEmpty()) {
        // Title case, not upper case, so characters with a distinct title form map correctly; the
        // default locale applies, for example "über" becomes "Über".
        buildString {
            // Only a lowercase first character is changed; digits, symbols and capitals are kept
            // as they are.
            this.append(
                if (this@capitalize[0].isLowerCase()) this@capitalize[0].titlecase(Locale.getDefault())
                else this@capitalize[0].toString()
            )
            // For a one-character string this appends nothing.
            this.append(this@capitalize.substring(1))
        }
    } else {
        // An empty string is returned as is, since reading index 0 would throw.
        this
    }

/**
 * @return true if the string consists of digits only, false otherwise
 */
fun String.containsDigitsOnly(): Boolean =
    Regex("[0-9]+").matches(this)

/**
 * Cuts the string to length - 1 characters if it has at least length characters,
 * otherwise the string is returned unchanged.
 * By default appends an ellipsis to a cut string
 */
fun String.truncate(length: Int, addEllipses: Boolean = true): String =
    if (this.length < length) this else "${substring(0, length - 1)}${if (addEllipses) "\u2026" else ""}"

/**
 * Wraps string in html strong tags
 */
fun String.wrapInStrong(): String =
    "<strong>$this</strong>"

/**
 * Wraps string in html em tags
 */
fun String.wrapInEm(): String =
    "<em>$this</em>"

/**
 * Wraps string in html em and strong tags
 */
fun String.wrapInStrongEm(): String =
    this.wrapInStrong().wrapInEm()

/**
 * Wraps string in html underline tags
 */
fun String.wrapInUnderline(): String =
    "<u>$this</u>"

object ClipboardUtils {
    /** A section title as html, in strong tags. */
    @JvmStatic
    fun formatTitle(title: String): String = title.wrapInStrong()
}
