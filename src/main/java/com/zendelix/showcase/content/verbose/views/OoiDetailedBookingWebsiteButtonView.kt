/*
 * Shows a single booking button that stays hidden until bind gets an item for which
 * OPEN_TICKET_URL reports itself available; it then labels the button and forwards clicks to the
 * listener as OPEN_TICKET_URL.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.StandardButton

import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import app.units.format.FormatterFactory

/**
 * Shows a booking button when opening the ticket url is available.
 */
class OoiDetailedBookingWebsiteButtonView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs), OoiDetailedView {

    /**
     * Looked up after inflation and used with ?., so if the id were missing from the layout, bind
     * would skip setting the label and click handler.
     */
    var bookButton: StandardButton? = null
    /**
     * Read only when the button is clicked, so a listener set after bind still takes effect; while
     * it is null, clicks do nothing.
     */
    @JvmField
    var listener: DetailCallback? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_booking_webseite, this)

        bookButton = findViewById(R.id.ooi_detailed_booking_webseite_btn)

        // Starts hidden until bind finds the ticket action available.
        visibility = View.GONE
    }

    override fun setListener(listener: DetailCallback) {
        this.listener = listener
    }

    // // OoiDetailedView

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // OoiAction decides availability from the context and the item. Only in that case are the
        // label and click handler set.
        if (OoiAction.OPEN_TICKET_URL.isAvailable(context, detailed)) {
            visibility = VISIBLE
            bookButton?.setText(R.string.book)
            bookButton?.setOnClickListener { onBookClick(this, it) }
        }
    }

    companion object {
        private fun onBookClick(view: OoiDetailedBookingWebsiteButtonView, v: View) {
            view.listener?.onResult(OoiAction.OPEN_TICKET_URL)
        }
    }
}
