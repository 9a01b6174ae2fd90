/*
 * Shows a website hint for a detailed ooi when the open-website action is available for it. The
 * layout is inflated in init and starts hidden, and bindOoi fills the link text with the homepage
 * and makes the view visible. A click on the link is forwarded as OPEN_WEBSITE to the listener
 * given through setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.action2.DetailCallback
import app.action2.OoiAction
import app.action2.OoiIdExtractor
import app.avalanche.ui.OoiDetailedView
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A minimal view for website hints
 *
 */
class OoiDetailedWebsiteView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs),
    OoiDetailedView {

    /**
     * Stays null if the inflated layout has no view with this id, and every use goes through a
     * safe call.
     */
    private var websiteLinkView: TextView? = null
    private var listener: DetailCallback? = null

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        inflate(context, R.layout.ooi_details_module_webseite, this)

        websiteLinkView = findViewById(R.id.ooi_detailed_webseite_link)

        visibility = View.GONE
    }

    override fun setListener(listener: DetailCallback) {
        this.listener = listener
    }

    override fun bindOoi(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed,
    ) {
        // When the action is not available, this method changes nothing.
        if (OoiAction.OPEN_WEBSITE.isAvailable(context, detailed)) {
            setVisibility(View.VISIBLE)

            websiteLinkView?.setText(OoiIdExtractor.getHomepage(detailed, true))
            // The listener is read when the click happens, so one set after binding still receives
            // it; with none set, the click is dropped.
            websiteLinkView?.setOnClickListener { listener?.onResult(OoiAction.OPEN_WEBSITE) }
        }
    }
}
