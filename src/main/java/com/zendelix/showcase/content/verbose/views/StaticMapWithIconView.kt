/*
 * Wraps a StaticMapView inflated from view_static_map_with_icon together with the rest of that
 * layout, and forwards listener and bind calls to it. After each bind, the wrapper copies the
 * inner map's visibility, so the whole block appears only when the map itself is shown.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

import app.action2.DetailCallback
import app.avalanche.ui.OoiDetailedView
import app.units.format.FormatterFactory

/**
 * Custom view to show a static map of a location with an icon.
 */
class StaticMapWithIconView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs),
    OoiDetailedView {

    var staticMapView: StaticMapView? = null

    init {
        initViews(context, attrs)
    }

    fun initViews(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.view_static_map_with_icon, this)

        staticMapView = findViewById(R.id.static_map_view)

        // Stays hidden until bind copies the inner map's visibility.
        visibility = GONE
    }

    override fun setListener(listener: DetailCallback) {
        staticMapView?.setListener(listener)
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {

        staticMapView?.bind(oa, glideRequests, formatter, detailed)

        // If the inner map view was not found, the wrapper stays GONE.
        visibility = staticMapView?.visibility ?: GONE
    }
}
