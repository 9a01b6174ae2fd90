/*
 * Turns billing SKU data into localized paywall text. Period strings are parsed by Period2 and
 * rendered from plural resources, and button labels are assembled as spannables. buildOfferText
 * falls back to buildSkuLabel when the final price or period is absent. Both formatPeriod and
 * formatPeriodUnits render durations for it. Label sizes scale with the button width passed in,
 * switching at 300.
 */
package paywall

import android.content.Context
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.LineHeightSpan
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan

import com.android.billingclient.api.BillingClient
import com.zendelix.gozo.R

import app.support.BillingViewModel
import app.support.Period2

/**
 * Formats Play Store product data into values suitable for our paywall display
 */
object PriceFormatter {
    /**
     * Build a formatted string for a period, multiplied by [multiple] if that is greater than 1.
     */
    fun formatPeriod(periodString: String, multiple: Int, context: Context): String {
        // Only the years, months and days fields of the parsed period are rendered; any other
        // component it holds never reaches the text.
        val period = Period2().apply { parse(periodString) }

        // A multiple of 0 or 1 leaves the parsed period as is; larger values scale it through
        // Period2.multiply before rendering.
        if (multiple > 1) {
            period.multiply(multiple)
        }

        val builder = StringBuilder()

        if (period.years > 0) {
            // The plural resource is chosen by the count and its {value} placeholder is replaced
            // with the number; each part gets a leading space so the parts join with single
            // spaces.
            context.resources.getQuantityString(R.plurals.year_quantity, period.years)
                .let { builder.append(" ").append(it.replace("{value}", period.years.toString())) }
        }

        if (period.months > 0) {
            context.resources.getQuantityString(R.plurals.month_quantity, period.months)
                .let { builder.append(" ").append(it.replace("{value}", period.months.toString())) }
        }

        if (period.days > 0) {
            context.resources.getQuantityString(R.plurals.day_quantity, period.days)
                .let { builder.append(" ").append(it.replace("{value}", period.days.toString())) }
        }

        val s = builder.toString()
        // Trimming drops the first part's leading space; if years, months and days are all zero
        // nothing was appended and the result is empty.
        return s.trim()
    }

    /**
     * Build a formatted string for a period, where a single year, month or day is written as the plain unit name.
     */
    fun formatPeriodUnits(periodString: String, context: Context): String {
        val period = Period2().apply { parse(periodString) }

        val builder = StringBuilder()

        if (period.years > 0) {
            // A count of exactly one gives the bare unit name, so "price/unit" reads naturally in
            // buildOfferText, while a count of 3 uses the plural resource with the number filled
            // in.
            val text = if (period.years == 1) {
                context.getString(R.string.year)
            } else {
                context.resources
                    .getQuantityString(R.plurals.year_quantity, period.years)
                    .replace("{value}", period.years.toString())
            }
            builder.append(" ").append(text)
        }

        if (period.months > 0) {
            val text = if (period.months == 1) {
                context.getString(R.string.month)
            } else {
                context.resources
                    .getQuantityString(R.plurals.month_quantity, period.months)
                    .replace("{value}", period.months.toString())
            }
            builder.append(" ").append(text)
        }

        if (period.days > 0) {
            val text = if (period.days == 1) {
                context.getString(R.string.day)
            } else {
                context.resources
                    .getQuantityString(R.plurals.day_quantity, period.days)
                    .replace("{value}", period.days.toString())
            }
            builder.append(" ").append(text)
        }

        val s = builder.toString()
        return s.trim()
    }

    /**
     * Builds the button label from the product name and an availability or error text; the text gets smaller for narrow buttons
     */
    fun buildSkuLabel(
        productName: String,
        skuData: BillingViewModel.BillingSku?,
        buttonWidth: Float,
        context: Context
    ): Spannable {

        // The second line explains why no price is shown: a null SKU gets the not-available text,
        // otherwise the availability picks the message.
        val headerText = StringBuilder().append(productName)
        val priceText = SpannableStringBuilder()
        if (skuData == null) {
            priceText.append(context.getString(R.string.not_available))
        } else {

            val infoText: String = when (skuData.availability) {
                BillingViewModel.SkuAvailability.CURRENTLY_NOT_AVAILABLE -> context.getString(R.string.error_price)
                // Reached from buildOfferText, an AVAILABLE SKU always lacks its final price or
                // period, so the fixed missing-prices text appears there; with both present this
                // branch gives the unknown-error text.
                BillingViewModel.SkuAvailability.AVAILABLE -> if (skuData.finalPrice == null || skuData.finalPeriod == null) "Prices missing" else context.getString(R.string.unknown_error)
                BillingViewModel.SkuAvailability.NOT_SUPPORTED -> context.getString(R.string.not_available)
                // The error code is compared as a string against the text of BILLING_UNAVAILABLE,
                // so errorCode must hold that exact text form to get the specific message.
                BillingViewModel.SkuAvailability.BILLING_CLIENT_ERROR -> if (skuData.errorCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE.toString()) "Error: Play Store billing not available" else "Play Store billing error"
                BillingViewModel.SkuAvailability.USER_NOT_LOGGED_IN -> "not logged in"
                BillingViewModel.SkuAvailability.ALREADY_OWNS_PRODUCT -> "Error: you already own this"
            }
            priceText.append(infoText)
            // Any non-null error code is appended in brackets, such as " [3]", whatever the
            // availability.
            if (skuData.errorCode != null) {
                priceText.append(" [${skuData.errorCode}]")
            }
        }

        // Buttons narrower than 300 shrink the status line to 70 percent, others to 90 percent;
        // the product name line keeps its normal size.
        priceText.setSpan(RelativeSizeSpan(if (buttonWidth < 300) 0.7f else 0.9f), 0, priceText.length, 0)

        return SpannableStringBuilder().append(headerText.toString()).append(System.lineSeparator()).append(priceText)
    }

    fun buildOfferText(
        productName: String,
        skuData: BillingViewModel.BillingSku,
        buttonWidth: Float,
        context: Context
    ): Spannable {

        // Without a final price and period no price line can be built, so the status label from
        // buildSkuLabel is returned instead.
        if (skuData.finalPrice == null || skuData.finalPeriod == null) {
            return buildSkuLabel(productName, skuData, buttonWidth, context)
        }
        val headerText = StringBuilder()
        val priceText = StringBuilder()

        headerText.append(productName)

        val offerString = context.getString(R.string.paywall_offer_message)
        val trialString = context.getString(R.string.paywall_proplus_trial_message)

        if (skuData.reducedPeriod != null && skuData.reducedPrice != null) {
            // With reducedCount above 1, the reduced price is shown per unit and the duration is
            // the total from formatPeriod, for example a one-month reduced period with a count of
            // 3 reads as price per month for 3 months; with a count of 1 the price stands alone.
            priceText.append(
                offerString
                    .replace(
                        "{reducedprice}",
                        if (skuData.reducedCount > 1) skuData.reducedPrice + "/" + formatPeriodUnits(skuData.reducedPeriod, context) else skuData.reducedPrice
                    )
                    .replace("{reducedduration}", formatPeriod(skuData.reducedPeriod, skuData.reducedCount, context))
                    .replace("{finalprice}", skuData.finalPrice)
                    .replace("{finalperiod}", formatPeriodUnits(skuData.finalPeriod, context))
            )
        } else {

            // With neither an offer nor a trial, the price line is only the final price per unit.
            if (skuData.trialPeriod == null) {
                //no offer, just the final price/period
                priceText.append(skuData.finalPrice + "/" + formatPeriodUnits(skuData.finalPeriod, context))
            } else {
                // With a trial and no reduced offer, the regular price moves into the header after
                // the product name, leaving the price line for the trial text alone.
                headerText.append(" ")
                headerText.append(skuData.finalPrice + "/" + formatPeriodUnits(skuData.finalPeriod, context))
            }
        }
        // The trial text goes on its own line after any offer text; it is formatted with a
        // multiple of 1, so the trial period is never scaled.
        if (skuData.trialPeriod != null) {
            if (priceText.isNotEmpty()) {
                priceText.append(System.lineSeparator())
            }
            priceText.append(trialString.replace("{value}", formatPeriod(skuData.trialPeriod, 1, context)))
        }

        // The header uses a medium-weight face and grows to 110 percent only above width 300. A
        // width of exactly 300 therefore gets a 1.0 header and a 0.9 price line.
        val headerTypefaceSpan = TypefaceSpan("sans-serif-medium")
        val headerSpan = SpannableString(headerText.toString())
        headerSpan.setSpan(headerTypefaceSpan, 0, headerSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val factor = if (buttonWidth > 300) 1.1f else 1.0f
        headerSpan.setSpan(RelativeSizeSpan(factor), 0, headerSpan.length, 0)

        val priceSpan = SpannableString(priceText.toString())
        priceSpan.setSpan(RelativeSizeSpan(if (buttonWidth < 300) 0.7f else 0.9f), 0, priceSpan.length, 0)

        // A leading line break whose height is scaled to a quarter adds a small top margin. The
        // break between header and price is scaled to half, which keeps the two blocks close.
        val buttonSpan = SpannableStringBuilder()
        val extraLinePri = SpannableString(System.lineSeparator())
        extraLinePri.setSpan(ReducedMarginSpan(.25f), 0, extraLinePri.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        buttonSpan.append(extraLinePri)
        buttonSpan.append(headerSpan)
        val extraLinePs = SpannableString(System.lineSeparator())
        extraLinePs.setSpan(ReducedMarginSpan(.5f), 0, extraLinePs.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        buttonSpan.append(extraLinePs)
        buttonSpan.append(priceSpan)
        // Copying through SpannedString yields a fixed snapshot, so the returned text does not
        // follow later changes to the builder.
        return SpannableString.valueOf(SpannedString(buttonSpan))
    }

    //smaller line spacing for multiline text
    class ReducedMarginSpan(val reducedMargin: Float) : LineHeightSpan {

        /**
         * Scales the top, ascent, descent and bottom metrics by the factor and truncates toward
         * zero. For example, a factor of 0.5 turns an ascent of -20 and a descent of 6 into -10
         * and 3, halving the line height. Null metrics are left alone.
         */
        override fun chooseHeight(
            text: CharSequence?,
            start: Int,
            end: Int,
            span_start_v: Int,
            v: Int,
            fm: Paint.FontMetricsInt?
        ) {

            fm?.apply {
                bottom = (bottom * reducedMargin).toInt()
                descent = (descent * reducedMargin).toInt()
                top = (top * reducedMargin).toInt()
                ascent = (ascent * reducedMargin).toInt()
            }
        }
    }
}
