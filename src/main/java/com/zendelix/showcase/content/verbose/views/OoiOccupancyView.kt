/*
 * Shows a tour's occupancy information in a layout that stays hidden until there is enough data.
 * The amount shown grows with the occupancy group. Groups of 2 or more with a hint show a title.
 * Groups of 3 or more also show the explanation text. Groups of 4 or more also embed a gallery
 * fragment of alternative snippets. Each call to updateOccupancy hides everything first and then
 * reveals parts again. The gallery is attached through the child fragment manager of the fragment
 * that hosts this view.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.occupancy.TourOccupancy
import com.zendelix.sdk.objects.ooi.verbose.Tour

class OoiOccupancyView : LinearLayout {

    private var titleView: TextView? = null
    private var hintTextView: TextView? = null
    private var alternativesContainer: LinearLayout? = null

    /**
     * Only the XML inflation constructor exists, so the view has to be declared in a layout.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        // The layout is inflated into this view. It starts out GONE, so nothing takes space until
        // updateOccupancy finds a hint.
        inflate(context, R.layout.view_ooi_occupancy, this)

        visibility = GONE

        titleView = findViewById(R.id.occupancy_title)
        hintTextView = findViewById(R.id.occupancy_hint_text)
        alternativesContainer = findViewById(R.id.occupancy_alternatives_gallery_container)
    }

    /**
     * A null occupancy returns before the reset below, so whatever an earlier call showed stays on
     * screen. Example: group 3 with a hint and an explanation shows the title and the explanation,
     * then returns before the gallery. Group 1 leaves the whole view GONE.
     */
    fun updateOccupancy(tour: Tour, tourOccupancy: TourOccupancy?) {
        tourOccupancy ?: return
        visibility = GONE
        hintTextView?.visibility = GONE
        alternativesContainer?.visibility = GONE
        if (tourOccupancy.group >= 2 && tourOccupancy.occupancy?.hint != null) {
            visibility = VISIBLE
            titleView?.text = tourOccupancy.occupancy.hint
            titleView?.visibility = VISIBLE

            // A group of exactly 2 shows only the hint title.
            if (tourOccupancy.group <= 2) {
                return
            }
            // A null explanation leaves the hint text hidden, but groups of 4 or more still
            // continue to the gallery.
            tourOccupancy.occupancy?.explanation?.let {
                hintTextView?.text = it
                hintTextView?.visibility = VISIBLE
            }
            if (tourOccupancy.group <= 3) {
                return
            }
            // For group 4 only, a copy is built in which every alternative's explanation is
            // replaced with an empty string. Higher groups pass the alternatives through
            // unchanged.
            var showOccupancy = tourOccupancy
            if (tourOccupancy.group == 4) {
                showOccupancy = tourOccupancy.newBuilder()
                        .alternatives(tourOccupancy.alternatives.map { it.newBuilder().explanation("").build() })
                        .build()
            }
            alternativesContainer?.visibility = VISIBLE
            val alternatives = SnippetListFragment.newBuilder()
                    .setMode(17)
                    .setOccupancyAlternatives(showOccupancy.alternatives)
                    .setEnableAds(true)
                    .setNestedScrollingEnabled(false)
                    // Inside the page's scrolling body a swipe-to-refresh wrapper is 0 high and hid the list (as on the other nested lists).
                    .setSwipeToRefresh(false)
                    .setShowSnippetTitles(true)
                    .setShowAudioGuide(true)
                    .setItemPaddingSides(0, 0, 0, 0)
                    .apply { recyclerViewClipToPadding = false }
                    .setParentId(tour.id)

            val fragment = SnippetGalleryFragment.newBuilder()
                    .setDisplay(alternatives)
                    .setTitle(context.getString(R.string.occupancy_alternatives_title))
                    .setShowHeaderWithoutPadding(true)
                    .setAutoHideIfEmpty(true)
                    .setShowButton(false)
                    .build()
            // FragmentManager.findFragment throws IllegalStateException when this view is not
            // inside a fragment. The exception is only printed, so the container stays visible but
            // empty. Using replace means repeated calls swap the gallery instead of stacking
            // copies.
            try {
                val fragmentManager = FragmentManager.findFragment<Fragment>(this).childFragmentManager
                fragmentManager.beginTransaction()
                        .replace(R.id.occupancy_alternatives_gallery_container, fragment)
                        .commit()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }
}
