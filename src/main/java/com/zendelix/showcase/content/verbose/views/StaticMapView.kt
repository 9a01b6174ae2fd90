package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.PrimaryImageView

import app.action2.DetailCallback
import app.action2.OoiAction
import app.action2.OoiIdExtractor
import app.avalanche.ui.OoiDetailedView
import app.units.format.FormatterFactory

import kotlin.math.roundToInt

/**
 * Custom view to show a static map of a location.
 */
class StaticMapView(context: Context, attrs: AttributeSet) :
    PrimaryImageView(context, attrs),
    OoiDetailedView, HeaderView {

    private var listener: DetailCallback? = null

    /**
     * Height/width ratio for the map view.
     */
    private var aspectRatio: Double? = null

    init {
        setTextImageCountVisible(false)
        setShowCopyright(false)

        // Stays hidden until a bind path confirms there is a location to show.
        visibility = GONE
    }

    override fun setListener(listener: DetailCallback) {
        this.listener = listener
    }

    /**
     * Implement the HeaderView interface.
     *
     * @param point The point for which a static map should be displayed.
     */
    override fun bindLocation(
        glideRequests: GlideRequests,
        ooiId: String,
        type: OoiType,
        changedByClientAt: String?,
        imageId: String?,
        point: ApiLocation?
    ) {

        // Without a location there is no map, so the view is hidden and no image request is made.
        if (point == null) {
            visibility = GONE
            return
        }

        visibility = VISIBLE

        setPrimaryImage(glideRequests, ooiId, type, changedByClientAt, null)
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {

        // Hidden when there is no point, when the repository reports the content as unsynced, or
        // for accessibility reports, team activities and challenges.
        if (detailed.point == null || RepositoryManager.instance(context).utils().isUnsyncedContent(detailed) ||
            detailed.type === OoiType.ACCESSIBILITY_REPORT || detailed.type === OoiType.TEAM_ACTIVITY || detailed.type === OoiType.CHALLENGE
        ) {
            visibility = GONE
            return
        }

        if (detailed.type === OoiType.POI ||
            detailed.type === OoiType.GASTRONOMY ||
            detailed.type === OoiType.LODGING ||
            detailed.type === OoiType.HUT
        ) {
            // A 5/12 ratio makes the view wide and low: at 1200 px width, onMeasure sets the
            // height to 500 px.
            aspectRatio = 5.0 / 12.0
        }

        visibility = VISIBLE

        val changedByClientAt = detailed.meta?.timestamp?.changedByClientAt

        // Guides use the id of their guide region, read through a GuideSnippet cast; other types
        // use their own id.
        val regionId = when (detailed.type) {
            OoiType.CHALLENGE -> (detailed as Challenge).getPrimaryRegion().id
            OoiType.GUIDE -> (detailed as GuideSnippet).getGuideRegion().id
            else -> detailed.id
        }

        bindImages(
            glideRequests,
            regionId,
            detailed.type,
            changedByClientAt,
            null,
            OoiIdExtractor.getGalleryImages(detailed)
        )

        // The click only forwards OPEN_MAP to listener, so a tap does nothing until setListener
        // has stored a callback.
        if (OoiAction.OPEN_MAP.isAvailable(context, detailed)) {
            setOnClickListener {
                listener?.onResult(OoiAction.OPEN_MAP)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Without a ratio, the size from super.onMeasure stands; with 5/12 and a width of 1080 px,
        // the height becomes 450.
        aspectRatio?.let {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height: Int = (width * it).roundToInt()
            val layoutParams = layoutParams
            // This changes layoutParams rather than the measured size, so the new height applies
            // when the parent next lays the view out.
            layoutParams.height = height
        }
    }
}
