package app.ui.fragments

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.display.HtmlUtils
import app.display.StringUtils
import com.zendelix.gozo.R
import com.zendelix.showcase.content.DescriptionTextView
import ui.widgets.RoundedBadgeSpan
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

/**
 * Static helpers for putting plain, HTML, label and link text on text views; a null view is
 * accepted by most helpers and makes them return false.
 */
object TextViewHelper {

    @JvmStatic
    fun setTrimmedText(textView: TextView?, htmlText: String?): Boolean {
        if (textView == null) {
            return false
        }

        // When htmlText is null the view is left untouched and the result is false.
        val textString = htmlText?.let {
            val text = app.display.HtmlUtils.fromHtml(it).toString()

            // Line breaks are removed, not replaced by spaces, so words on either side of a break
            // are joined.
            val result = Regex("\n").replace(text, "")

            // Trims leading and trailing whitespace and control characters
            val trimmedText = result.trim { char -> char <= ' ' }
            textView.setText(trimmedText)

            trimmedText
        }

        // The result reflects the trimmed text, so HTML that renders to only whitespace counts as
        // blank.
        return !textString.isNullOrBlank()
    }

    @JvmStatic
    fun setTrimmedTextOrHide(textView: TextView?, text: String?): Boolean {
        if (textView == null) {
            return false
        }

        // The view is only hidden here and never made visible again, so a caller reusing the view
        // must restore visibility itself.
        return if (setTrimmedText(textView, text)) {
            true
        } else {
            textView.visibility = View.GONE
            false
        }
    }

    /**
     * Same as addDotLabel with its defaults for border, size, padding and border width.
     */
    @JvmStatic
    @JvmOverloads
    fun addLabel(context: Context, view: TextView?, label: String, backgroundColor: Int, textColor: Int, dotColor: Int) {
        addDotLabel(context, view, label, backgroundColor, textColor, dotColor)
    }

    @JvmStatic
    @JvmOverloads
    fun addDotLabel(
        context: Context,
        textView: TextView?,
        label: String,
        backgroundColor: Int,
        textColor: Int,
        dotColor: Int = Color.WHITE,
        borderColor: Int = Color.WHITE,
        sizeProportion: Float = 1f,
        keepPadding: Boolean = true,
        borderWidthDp: Float = 1f
    ) {
        // A badge has 6dp horizontal and vertical padding and a 2dp corner radius;
        // addSmallDotLabel uses smaller values.
        applyLabelSpan(
            textView,
            label,
            backgroundColor,
            textColor,
            sizeProportion,
            DimensionUtils.dpToPixels(context, 6f),
            DimensionUtils.dpToPixels(context, 6f),
            DimensionUtils.dpToPixels(context, 2f),
            keepPadding,
            dotColor,
            borderColor,
            DimensionUtils.dpToPixels(context, borderWidthDp)
        )
    }

    @JvmStatic
    @JvmOverloads
    fun applyLabelSpan(
        textView: TextView?,
        label: String,
        backgroundColor: Int,
        textColor: Int,
        sizeProportion: Float,
        paddingHorizontal: Float,
        paddingVertical: Float,
        radius: Float,
        keepPadding: Boolean = true,
        dotColor: Int = Color.WHITE,
        borderColor: Int = Color.WHITE,
        borderWidth: Float = 1f
    ) {
        // The label is prepended to the current text with one space between them, so calling this
        // twice on the same view stacks two labels.
        var text = label
        if (textView?.text?.isNotEmpty() == true) {
            text += " ${textView.text}"
        }

        val spannable = SpannableString(text)
        val labelSpan = RoundedBadgeSpan(
            backgroundColor,
            textColor,
            sizeProportion,
            paddingHorizontal,
            paddingVertical,
            radius,
            dotColor,
            borderColor,
            borderWidth
        )

        // Padding only grows: each side becomes at least half the badge padding, so a 6dp badge
        // padding gives at least 3dp on each side.
        if (keepPadding) {
            textView?.setPadding(
                max(paddingHorizontal.toInt() / 2, textView.paddingLeft),
                max(paddingVertical.toInt() / 2, textView.paddingTop),
                max(paddingHorizontal.toInt() / 2, textView.paddingRight),
                max(paddingVertical.toInt() / 2, textView.paddingBottom)
            )
        }

        // The badge covers only the label characters; the appended original text is drawn
        // normally.
        spannable.setSpan(labelSpan, 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        textView?.setText(spannable, TextView.BufferType.SPANNABLE)
    }

    @JvmStatic
    @JvmOverloads
    fun addSmallDotLabel(
        context: Context,
        textView: TextView?,
        label: String,
        backgroundColor: Int,
        textColor: Int,
        dotColor: Int = Color.WHITE,
        borderColor: Int = Color.WHITE,
        sizeProportion: Float = 0.75f,
        keepPadding: Boolean = true
    ) {
        applyLabelSpan(
            textView,
            label,
            backgroundColor,
            textColor,
            sizeProportion,
            DimensionUtils.dpToPixels(context, 3f),
            DimensionUtils.dpToPixels(context, 2f),
            DimensionUtils.dpToPixels(context, 2f),
            keepPadding,
            dotColor,
            borderColor
        )
    }

    /**
     * Returns a copy of the text with one color span; the input is not modified.
     */
    @JvmStatic
    fun highlightRange(text: CharSequence, start: Int, end: Int, color: Int): Spannable {
        // Checked before clamping, so an out-of-range but ordered pair such as -5..200 is accepted
        // and clamped to the text bounds.
        require(start <= end) { "start must not be greater than end" }

        val builder = SpannableStringBuilder(text)
        // With start beyond the text length the clamped start exceeds the clamped end, which
        // setSpan rejects.
        val firstIndex = max(0, start)
        val lastIndex = min(end, text.length)

        builder.setSpan(ForegroundColorSpan(color), firstIndex, lastIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return builder
    }

    @JvmStatic
    fun setupLinks(textView: TextView) {
        val context = textView.context

        // The link color and movement method are set before linking so the links are both tinted
        // and clickable.
        textView.setLinkTextColor(ContextCompat.getColor(context, R.color.customer_colors__link))
        textView.movementMethod = LinkMovementMethod.getInstance()

        // The first alternative matches a url wrapped in parentheses without the parentheses; the
        // second matches any scheme url up to a space or line break.
        val pattern = Pattern.compile(
            // Lookbehind for open parenthesis, scheme (required), any char but space or new line, lookahead for closing parenthesis
            "(?<=\\()\\b[a-z]+://[^ \\n]*(?=\\))" +
                    // OR
                    "|" +
                    // Scheme and any char but space or new line
                    "[a-z]+://[^ \\n]*"
        )

        // Strips a trailing punctuation mark from each matched url.
        Linkify.addLinks(textView, pattern, null, null) { matcher, s ->
            matcher.group()?.let { url ->
                Regex("[.,:;]$").replace(url, "")
            }
        }

        // Provide filtered text with correct spans to the TextView
        replaceUrlSpansIn(textView)
    }

    /**
     * Link handling for this view is left entirely to DescriptionTextView.
     */
    @JvmStatic
    fun setupDescriptionLinks(textView: DescriptionTextView) {
        textView.linkifyText()
    }

    /**
     * Internal class for stripping the underline from URL links.
     */
    internal class NoUnderlineUrlSpan : URLSpan {

        constructor(url: String) : super(url)

        private constructor(parcel: Parcel) : super(parcel)

        /**
         * Keeps the standard link color from the superclass and turns off only the underline.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }

        /**
         * Required so that spans of this type survive parceling, for example when view state is
         * saved.
         */
        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<NoUnderlineUrlSpan> = object : Parcelable.Creator<NoUnderlineUrlSpan> {

                override fun createFromParcel(parcel: Parcel): NoUnderlineUrlSpan {
                    return NoUnderlineUrlSpan(parcel)
                }

                override fun newArray(size: Int): Array<NoUnderlineUrlSpan?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    @JvmStatic
    fun hasText(textView: TextView): Boolean {
        // A null text counts as empty.
        return !(textView.text?.isEmpty() ?: true)
    }

    @JvmStatic
    fun replaceUrlSpans(text: CharSequence): Spannable {
        // Replaces every URLSpan with a span that draws no underline.

        val spannable = SpannableString(text)
        val urlSpans = spannable.getSpans(
            0,
            spannable.length,
            URLSpan::class.java
        )

        // Each span is removed and a new one added over the same range, so the plain URLSpans
        // found here are replaced rather than layered.
        for (urlSpan in urlSpans) {
            val spanStart = spannable.getSpanStart(urlSpan)
            val spanEnd = spannable.getSpanEnd(urlSpan)

            spannable.removeSpan(urlSpan)

            val url = urlSpan.url
            val updatedUrlSpan = NoUnderlineUrlSpan(url)

            // Flags of 0 give the default exclusive-exclusive span behavior, not the flags of the
            // original span.
            spannable.setSpan(updatedUrlSpan, spanStart, spanEnd, 0)
        }

        return spannable
    }

    @JvmStatic
    fun replaceUrlSpansIn(textView: TextView) {
        // Applied after Linkify so the spans it created are the ones replaced.
        textView.text = replaceUrlSpans(textView.text)
    }

    /**
     * Sets an HTML string on a [TextView], also setting up clickable links.
     *
     * @param textView  The [TextView] that will show the HTML string.
     * @param htmlText  The HTML text to show.
     * @return True if the html text is not blank, false otherwise.
     */
    @JvmStatic
    fun setHtmlText(textView: TextView?, htmlText: String?): Boolean {
        return setHtmlWithGetter(textView, htmlText)
    }

    /**
     * Sets an HTML string on a [TextView], optionally setting up clickable links.
     *
     * @param textView  The [TextView] that will show the HTML string.
     * @param htmlText  The HTML text to show.
     * @param setupLinks  If true, convert urls to links and add clickable link support.
     * @return True if the html text is not blank, false otherwise.
     */
    @JvmStatic
    fun setHtmlTextWithLinks(textView: TextView?, htmlText: String?, setupLinks: Boolean): Boolean {
        return setHtmlWithGetter(textView, htmlText, setupLinks)
    }

    @JvmStatic
    fun setHtmlWithGetter(
        textView: TextView?,
        htmlString: String?,
        setupLinks: Boolean = true,
        imageGetter: HtmlUtils.ResourceImageGetter? = null
    ): Boolean {
        if (textView == null) {
            return false
        }

        // A null string clears the view here, unlike setTrimmedText, which leaves it unchanged.
        if (htmlString != null) {
            val spanned = HtmlUtils.fromHtmlWithBullets(htmlString, imageGetter)
            textView.text = spanned

            if (setupLinks) {
                setupLinks(textView)
            }
        } else {
            textView.text = ""
        }

        // The result looks at the raw HTML string, so markup such as an empty paragraph counts as
        // text.
        return !htmlString.isNullOrBlank()
    }

    /**
     * Sets an HTML text to a [DescriptionTextView], optionally setting up clickable links.
     *
     * @param textView  The [TextView] that will show the HTML string.
     * @param htmlText  The HTML text to show.
     * @param setupLinks  If true, add clickable link support.
     * @return True if the html text is not blank, false otherwise.
     */
    @JvmStatic
    fun setDescriptionHtml(textView: DescriptionTextView?, htmlText: String?, setupLinks: Boolean): Boolean {
        if (textView == null) {
            return false
        }

        // A null string leaves the previous text in place instead of clearing it.
        if (htmlText != null) {
            val spanned = HtmlUtils.fromHtml(htmlText)
            textView.text = spanned

            if (setupLinks) {
                setupDescriptionLinks(textView)
            }
        }

        return !htmlText.isNullOrBlank()
    }

    @JvmStatic
    fun setHtmlTextAndLinks(textView: TextView?, text: String?): Boolean {
        return setHtmlOrHide(textView, text)
    }

    /**
     * Sets an HTML string on a [TextView], also settings up clickable links support, or hides the
     * text view if the given string is blank.
     *
     * @param textView  The [TextView] that will show the HTML string.
     * @param htmlText  The HTML text to show.
     * @param setupLinks  If true, convert urls to links and add clickable link support.
     * @return True if a text was set, false otherwise.
     */
    @JvmStatic
    @JvmOverloads
    fun setHtmlOrHide(textView: TextView?, htmlText: String?, setupLinks: Boolean = true): Boolean {
        if (textView == null) {
            return false
        }

        return if (setHtmlWithGetter(textView, htmlText, setupLinks)) {
            true
        } else {
            textView.visibility = View.GONE
            false
        }
    }

    /**
     * Sets an HTML string on a [DescriptionTextView], also adding clickable links support, or hides the
     * text view if the given string is blank.
     *
     * @param textView  The [DescriptionTextView] that will show the HTML string.
     * @param htmlText  The HTML text to show.
     * @param setupLinks  If true, add clickable link support.
     * @return True if a text was set, false otherwise.
     */
    @JvmStatic
    @JvmOverloads
    fun setDescriptionHtmlOrHide(textView: DescriptionTextView?, htmlText: String?, setupLinks: Boolean = true): Boolean {
        if (textView == null) {
            return false
        }

        return if (setDescriptionHtml(textView, htmlText, setupLinks)) {
            true
        } else {
            textView.visibility = View.GONE
            false
        }
    }

    /**
     * Sets a text on a [TextView], but only if it is not currently focused.
     *
     * @param textView  The [TextView] that will show the text.
     * @return True if a text was set, false otherwise.
     */
    @JvmStatic
    fun setTextIfUnfocused(textView: TextView?, text: String?): Boolean {
        // Skipping a focused view avoids overwriting what the user is typing.
        if (text == null || textView == null || textView.isFocused) {
            return false
        }

        textView.text = text

        return true
    }
}
