/*
 * Accumulates one piece of text, started from a string resource, a plural quantity string or given
 * text, and rewrites it in place through chained calls that return the same builder. Most fillers
 * go through replacePlaceholder, which first renames a bare {0} to the filler's named placeholder,
 * so the first such filler called claims {0}. Callers that need several positional slots rename
 * {0}, {1} and {2} with replace before filling. getText or text reads the current result at any
 * point.
 */
package app.duration

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

class ResourceTextBuilder(
    context: Context,
    result: String = ""
) {
    /**
     * Resources are taken once from the Context when the builder is made, and every later lookup
     * uses them.
     */
    private val resources = context.resources

    private var resultValue = result

    /**
     * Both secondary constructors start from empty text through the primary one, then overwrite it
     * with the looked-up string or quantity string.
     */
    constructor(context: Context, @StringRes resId: Int) : this(context) {
        this.resultValue = getStringResource(resId)
    }

    constructor(context: Context, @PluralsRes resId: Int, count: Int) : this(context) {
        this.resultValue = formatQuantity(resId, count)
    }

    fun append(value: String): ResourceTextBuilder {
        resultValue += value
        return this
    }

    /**
     * Adds a space only after existing text, so appendInParentheses on an empty builder yields
     * just "(value)".
     */
    fun appendSpace(): ResourceTextBuilder {
        return when {
            resultValue.isNotEmpty() -> append(" ")
            else -> this
        }
    }

    fun appendInParentheses(value: String): ResourceTextBuilder {
        return appendSpace().append("(").append(value).append(")")
    }

    // Maps the positional "{0}" to the named placeholder, then fills the placeholder in.
    fun replacePlaceholder(
        origin: String,
        placeholder: String,
        formattedValue: String
    ): String = origin
        .replace("{0}", placeholder)
        .replace(placeholder, formattedValue)

    /**
     * A raw text swap without the {0} step; callers use it to rename positional slots, such as
     * "{0}" to "{value_hours}", before the named fillers run.
     */
    fun replace(originPlaceholder: String, actualPlaceholder: String): ResourceTextBuilder {
        resultValue = resultValue.replace(originPlaceholder, actualPlaceholder)
        return this
    }

    fun withCompassDirection(formattedValue: String): ResourceTextBuilder {
        resultValue = replacePlaceholder(
            resultValue, "{compass_direction}", formattedValue
        )
        return this
    }

    fun withValueDays(formattedValue: String): ResourceTextBuilder {
        resultValue = replacePlaceholder(
            resultValue, "{value_days}", formattedValue
        )
        return this
    }

    /**
     * Fills the {first} slot, or a bare {0}, with the resource's text; nothing is added at the
     * end. appendQuantity does the same with a plural.
     */
    fun appendResource(@StringRes resId: Int): ResourceTextBuilder {
        return withFirst(getStringResource(resId))
    }

    fun appendQuantity(@PluralsRes resId: Int, count: Int): ResourceTextBuilder {
        return withFirst(formatQuantity(resId, count))
    }

    fun withFirst(formattedValue: String): ResourceTextBuilder {
        resultValue = replacePlaceholder(
            resultValue, "{first}", formattedValue
        )
        return this
    }

    fun getText(): String {
        return resultValue
    }

    /** [getText] for callers that read it as a property. */
    val text: String
        /**
         * The JVM name keeps this getter from clashing with the getText function, since both would
         * otherwise compile to getText().
         */
        @JvmName("textValue") get() = resultValue

    /**
     * Picks the plural form that the resources choose for count, then fills its {0}/{value} with
     * formattedValue, which defaults to the count itself. For example, count 3 with a form reading
     * "{value} hours" gives "3 hours".
     */
    fun formatQuantity(
        @PluralsRes resId: Int,
        count: Int,
        formattedValue: String = count.toString()
    ): String {
        return replacePlaceholder(
            origin = resources.getQuantityString(resId, count),
            placeholder = "{value}",
            formattedValue = formattedValue
        )
    }

    fun getStringResource(@StringRes resId: Int): String = resources.getString(resId)

    fun withHours(formattedValue: String): ResourceTextBuilder {
        resultValue = replacePlaceholder(
            resultValue, "{value_hours}", formattedValue
        )
        return this
    }

    fun withMinutes(formattedValue: String): ResourceTextBuilder {
        resultValue = replacePlaceholder(
            resultValue, "{value_minutes}", formattedValue
        )
        return this
    }

    /**
     * Fills the second slot of a two-part template with a plural, as formatWithResources does with
     * the minutes count.
     */
    fun withSecondsQuantity(
        @PluralsRes resId: Int,
        count: Int
    ) = withSecond(formatQuantity(resId, count))

    fun withSecond(formattedValue: String): ResourceTextBuilder {
        // Works like replacePlaceholder but for {1}, so the first and second slots of one template
        // can be filled independently.
        resultValue = resultValue.replace("{1}", "{second}").replace("{second}", formattedValue)
        return this
    }

    fun withSeconds(formattedValue: String): ResourceTextBuilder {
        resultValue = replacePlaceholder(
            resultValue, "{value_seconds}", formattedValue
        )
        return this
    }

    fun withUnit(formattedValue: String): ResourceTextBuilder {
        resultValue = replacePlaceholder(
            resultValue, "{unit}", formattedValue
        )
        return this
    }

    fun withValueAndUnit(formattedValue: String): ResourceTextBuilder {
        resultValue = replacePlaceholder(
            resultValue, "{value_and_unit}", formattedValue
        )
        return this
    }

    fun withValueResource(@StringRes resId: Int): ResourceTextBuilder {
        return withValue(getStringResource(resId))
    }

    fun withValue(formattedValue: String): ResourceTextBuilder {
        resultValue = replacePlaceholder(
            resultValue, "{value}", formattedValue
        )
        return this
    }

    companion object Factory {
        @JvmStatic
        fun create(context: Context): ResourceTextBuilder {
            return ResourceTextBuilder(context)
        }

        @JvmStatic
        fun createWithResource(context: Context, @StringRes resId: Int): ResourceTextBuilder {
            return ResourceTextBuilder(context, resId)
        }

        @JvmStatic
        fun createWithQuantity(
            context: Context,
            @PluralsRes resId: Int,
            count: Int
        ): ResourceTextBuilder {
            return ResourceTextBuilder(context, resId, count)
        }
    }
}
