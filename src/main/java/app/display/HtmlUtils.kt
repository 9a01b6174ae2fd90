package app.display

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BulletSpan
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import org.xml.sax.XMLReader

object HtmlUtils {

    @JvmStatic
    fun fromHtml(source: String?): Spanned {
        return fromHtmlWithBullets(source)
    }

    @JvmStatic
    fun prepare(source: String?): Spanned = fromHtml(source)

    @JvmStatic
    fun convertHtml(source: String?): Spanned = fromHtml(source)

    @JvmStatic
    @JvmOverloads
    fun fromHtmlWithBullets(source: String?, htmlImageGetter: ResourceImageGetter? = null): Spanned {
        if (source == null) {
            return SpannableString("")
        }

        // Numbering is done on the raw HTML first, because the HTML parser would otherwise render
        // ordered items as bullets.
        val html = convertOrderedLists(source, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT, htmlImageGetter, BulletTagHandler())

        val builder = SpannableStringBuilder(spanned)
        val bullets = builder.getSpans(0, builder.length, BulletSpan::class.java)
        for (bullet in bullets) {
            val start = builder.getSpanStart(bullet)
            val end = builder.getSpanEnd(bullet)
            builder.removeSpan(bullet)
            // Each parsed bullet is replaced with one using a 16px gap, keeping its original
            // range.
            builder.setSpan(BulletSpan(16), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        return builder
    }

    // Replaces the items of ordered lists with numbered lines.
    private fun convertOrderedLists(html: String, flags: Int): String {
        // A cheap check that returns the input unchanged when there is no ordered list.
        if (!html.contains("<ol")) {
            // no parsing necessary
            return html
        }

        var first = 0
        var original: String
        var parsedList: String
        var replaced = html

        while (first > -1) {
            // get the beginning of the list (if any)
            first = replaced.indexOf("<ol", first)

            if (first < 0) {
                // no "ol" elements found
                break
            }

            // the next </ol> closes this list
            val last = replaced.indexOf("</ol>", first)

            // An "<ol" with no closing tag after it is left as it is.
            if (last > first) {
                // Skips past the attributes of the opening tag, so the content starts after its
                // ">".
                val contentStart = replaced.indexOf(">", first)
                original = replaced.substring(contentStart + 1, last)

                var counter = 1
                var liStart = 0

                do {
                    liStart = original.indexOf("<li>", liStart)

                    if (liStart < 0) {
                        // no more elements in the list
                        break
                    }

                    val liEnd = original.indexOf("</li>", liStart)

                    if (liEnd > liStart) {
                        // numbered line for this item
                        parsedList = "$counter. ${original.substring(liStart + "<li>".length, liEnd)}<br>"

                        // extra line break between items in compact mode
                        if (original.indexOf("<li>", liEnd) > 0 && flags == HtmlCompat.FROM_HTML_MODE_COMPACT) {
                            // The extra break is only added in compact mode; the caller passes
                            // legacy mode, so it is never added here.
                            parsedList += "<br>"
                        }

                        counter++

                        // replace this item in the list
                        original = original.replaceRange(liStart, liEnd + "</li>".length, parsedList)
                    }

                    // find the next list element
                    liStart = original.indexOf("<li>", liStart + 1)
                } while (true)

                // replace the complete list
                replaced = replaced.replace(replaced.substring(first, last + "</ol>".length), original)
            }

            // find the next list
            first = replaced.indexOf("<ol", if (last > first) first else first + 1)
        }

        return replaced
    }

    /**
     * Starts each list item on a new line with a tab and a bullet.
     */
    private class BulletTagHandler : Html.TagHandler {

        override fun handleTag(opening: Boolean, tag: String, output: Editable?, xmlReader: XMLReader) {
            if ("li" == tag && opening && output != null) {
                // Handle <li> missing the </li> at the end
                val lastChar = if (output.length <= 1) "" else output.subSequence(output.length - 2, output.length - 1)
                if (lastChar.toString() != "\n") {
                    output.append("\n")
                }

                // If we're handling an opening <li>, we insert a tab character and a bullet.
                output.append("\t•")
            }
        }
    }

    /**
     * Loads drawables whose source is a resource id.
     */
    class ResourceImageGetter(private val context: Context) : Html.ImageGetter {

        override fun getDrawable(source: String): Drawable? {
            var drawable: Drawable? = null
            try {
                // The image source must be a numeric resource id; anything else yields no image.
                drawable = ContextCompat.getDrawable(context, Integer.parseInt(source))

                if (drawable != null) {
                    // Without bounds the drawable would be drawn with zero size.
                    drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                }

            } catch (e: Resources.NotFoundException) {
                // drawable not found, return null
            } catch (e: NumberFormatException) {
                // source is not a number, return null
            }

            return drawable
        }
    }
}
