/*
 * Shows the start date, time and place of a team activity as a small detail section. bind hands
 * this view to the detailed object's apply method, and this class implements OoiDetailedAction, so
 * the handle overload for the object's type can be called back. Only the TeamActivity overload
 * does any work. It fills the date line, shows or hides the place line, and makes the whole
 * section visible when a start time exists. Every other content type leaves the section as it was.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Product
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack

import app.action2.DetailCallback

import app.avalanche.ui.OoiDetailedView

import app.units.format.FormatterFactory

/**
 * Implements both OoiDetailedView, for binding, and OoiDetailedAction, for per-type dispatch. The
 * same instance is passed to apply as the action, so the two roles must stay on one object.
 */
class TeamActivityDateAndPlaceView(context: Context, attrs: AttributeSet) :
        ConstraintLayout(context, attrs), OoiDetailedView, OoiDetailedAction {

    /**
     * Assigned once in init right after the layout is inflated. They are lateinit because
     * findViewById can only run once the child views exist.
     */
    lateinit var dateView: TextView
    lateinit var placeView: TextView

    /**
     * The inflate call must come before the findViewById lookups. Otherwise the ids are not yet in
     * this view's hierarchy and the lookups return nothing.
     */
    init {
        inflate(context, R.layout.teamactivity_date_place_view, this)
        dateView = findViewById(R.id.team_activity_date)
        placeView = findViewById(R.id.team_activity_place)
    }

    /**
     * The section has no clickable parts, so the callback is ignored and not stored.
     */
    override fun setListener(listener: DetailCallback) {
        // no user interaction
    }

    /**
     * The oa, glideRequests and formatter arguments are unused here. All rendering happens inside
     * the handle overload that apply selects for the object's type.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    /**
     * Nothing changes when timeOfStartActivity is null: the section keeps its current visibility
     * and both text views keep their old content. The place line is only updated when a start time
     * is present.
     */
    override fun handle(teamActivity: TeamActivity) {
        if (teamActivity.timeOfStartActivity != null) {
            visibility = View.VISIBLE

            // A new date formatter is built from the context on each call rather than taken from
            // the formatter passed to bind. The !! below relies on the null check above.
            val formatter = FormatterFactory.create(context).createDateFormatter()
            val timeOfStartActivity = formatter.parseDate(teamActivity.timeOfStartActivity!!)

            // Formats the same instant twice and joins the parts with ", ". The first part is a
            // numeric date that includes the year, and the second is the time of day.
            dateView.text = timeOfStartActivity.formatWithZone(DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR) +
                    ", " + timeOfStartActivity.formatWithZone(DateUtils.FORMAT_SHOW_TIME)

            // Only null hides the place line. An empty string still counts as present, so the line
            // is shown with no text.
            if (teamActivity.texts?.placeOfStartActivity != null) {
                placeView.visibility = View.VISIBLE
                placeView.text = teamActivity.texts?.placeOfStartActivity
            } else {
                placeView.visibility = View.GONE
            }
        }
    }

    /**
     * Every overload below is empty, so a non-team-activity object leaves this section's
     * visibility and texts unchanged.
     */
    override fun handle(facility: Facility) { }
    override fun handle(poi: Poi) { }
    override fun handle(track: Track) { }
    override fun handle(accessibilityReport: AccessibilityReport) { }
    override fun handle(avalancheReport: AvalancheReport) { }
    override fun handle(basket: Basket) { }
    override fun handle(challenge: Challenge) { }
    override fun handle(comment: Comment) { }
    override fun handle(condition: Condition) { }
    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) { }
    override fun handle(customPage: CustomPage) { }
    override fun handle(document: Document) { }
    override fun handle(event: Event) { }
    override fun handle(gastronomy: Gastronomy) { }
    override fun handle(guide: Guide) { }
    override fun handle(hut: Hut) { }
    override fun handle(image: Image) { }
    override fun handle(knowledgePage: KnowledgePage) { }
    override fun handle(landingPage: LandingPage) { }
    override fun handle(literature: Literature) { }
    override fun handle(lodging: Lodging) { }
    override fun handle(mountainLift: MountainLift) { }
    override fun handle(offer: Offer) { }
    override fun handle(organization: Organization) { }
    override fun handle(product: Product) { }
    override fun handle(region: Region) { }
    override fun handle(skiResort: SkiResort) { }
    override fun handle(skiRun: SkiRun) { }
    override fun handle(sledgingTrack: SledgingTrack) { }
    override fun handle(snowShoeingTrack: SnowShoeingTrack) { }
    override fun handle(socialGroup: SocialGroup) { }
    override fun handle(story: Story) { }
    override fun handle(task: Task) { }
    override fun handle(tour: Tour) { }
    override fun handle(user: User) { }
    override fun handle(webcam: Webcam) { }
    override fun handle(winterHikingTrack: WinterHikingTrack) { }

}
