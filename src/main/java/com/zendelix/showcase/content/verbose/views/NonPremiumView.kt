/*
 * Handles Literature items that lack the PREMIUM label and stays hidden for everything else. The
 * layout is inflated once at construction with the view hidden. bindOoiDetailed then decides
 * visibility, fills the ISBN and button texts, and wires the button so that a click forwards
 * OPEN_SHOP_URL to the attached listener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import app.duration.ResourceTextBuilder
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Shows ISBN, price and a purchase button for Literature OOIs without the premium label.
 */
class NonPremiumView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    OoiDetailedView {

    @JvmField var listener: DetailCallback? = null

    private var isbnView: TextView? = null
    private var purchaseButton: Button? = null
    private var literature: Literature? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_non_premium, this)
        // Hidden until a binding with qualifying literature arrives.
        visibility = View.GONE

        purchaseButton = findViewById(R.id.description_button_purchase)
        isbnView = findViewById(R.id.text_ISBN)
    }

    override fun attachListener(newListener: DetailCallback) {
        this.listener = newListener
    }

    override fun bindOoiDetailed(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // Shown only for non-premium literature
        if (detailed is Literature && !detailed.hasLabel(Label.PREMIUM)) {
            // Purchase
            if (OoiAction.OPEN_SHOP_URL.isAvailable(context, detailed))
                // The click handler is set only when OPEN_SHOP_URL is available for this item. The
                // button text and the view's visibility are set either way.
                purchaseButton?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) = openShopUrl(this@NonPremiumView, v)
                })

            visibility = View.VISIBLE

            literature = detailed
            // A null ISBN leaves the ISBN view's text as it was.
            detailed.isbn?.let {
                isbnView?.text = ResourceTextBuilder.createWithResource(context, R.string.isbn_label)
                    .withValue(it).text
            }
            // Puts the price into the printed-book price text. Uses the buy string when there is
            // no price info or no price text.
            purchaseButton?.text = ResourceTextBuilder.createWithResource(context, R.string.printed_book_price)
                .withValue(detailed.priceInfo?.priceText ?: context.getString(R.string.buy)).text
        } else {
            // Any other item, including premium literature, hides the view.
            visibility = View.GONE
        }
    }

    /**
     * The listener is read at click time, so one attached after binding still receives the action.
     */
    private fun openShopUrl(view: NonPremiumView, v: View?) {
        view.listener?.onResult(OoiAction.OPEN_SHOP_URL)
    }
}
