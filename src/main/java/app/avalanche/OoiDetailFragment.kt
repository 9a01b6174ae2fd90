/*
 * Displays one OOI loaded through ConnectedAccountsViewModel and lets subclasses render it.
 * onCreate obtains the view model, onCreateView inflates the layout and keeps its linear
 * container, and onActivityCreated reads the id, type and share token from arguments and observes
 * the load result with this fragment as observer. Each delivered OoiDetailed is stored in
 * detailed, whose setter passes the fragment to the object's apply as an OoiDetailedAction. Every
 * handle overload here forwards to onDetailedLoaded, the single hook subclasses override. Actions
 * passed to onAction are relayed to an optional ActionListener.
 */
package app.avalanche

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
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
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import app.action2.OoiAction
import app.binding.LayoutHolder
import app.viewmodel.ConnectedAccountsViewModel

/**
 * Shows the actual content of the OOI.
 */
open class OoiDetailFragment : MapContainerFragment(), OoiDetailedAction, Observer<OoiDetailed> {

    /**
     * Assigned in onCreate, which runs before onActivityCreated reads it; touching it earlier
     * throws because it is lateinit.
     */
    lateinit var viewModel: ConnectedAccountsViewModel

    /**
     * Taken from the inflated layout in onCreateView and null until then.
     */
    private var floatingActionButton: ExtendedFloatingActionButton? = null
    /**
     * Target of addContainerView and of subclass rendering; null until onCreateView has run, and
     * readable from outside while only this class assigns it.
     */
    var container: LinearLayout? = null
        private set

    /**
     * Receiver for onAction; while it is null, actions are dropped.
     */
    @BaseFragment.RestoredField
    private var actionListener: ActionListener? = null

    /**
     * Latest detailed object from the load; assigning a non-null value dispatches it through
     * apply, so onDetailedLoaded runs on every assignment, including repeated deliveries of the
     * same data, while assigning null stores null without dispatch.
     */
    var detailed: OoiDetailed? = null
        private set(value) {
            field = value
            value?.apply(this)
        }

    /**
     * intended to be overwritten from subclasses
     */
    open fun onDetailedLoaded(ooiDetailed: OoiDetailed) {}

    /**
     * LiveData callback: storing the value goes through the detailed setter, which triggers the
     * dispatch to onDetailedLoaded.
     */
    override fun onChanged(data: OoiDetailed) {
        detailed = data ?: return
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The parent's arguments win over this fragment's own, so a fragment nested in a parent
        // that carries the ooi keys loads the parent's object; if neither bundle exists or no id
        // is present, nothing is loaded and detailed stays null.
        val arguments = parentFragment?.arguments ?: arguments ?: return
        val ooiId = arguments.getString("ooi_id") ?: return
        // Type and share token may be absent and are then passed as null; observing with this
        // fragment routes each emission to onChanged.
        viewModel.loadOoiDetailed(ooiId,
                arguments.getSerializable("ooi_type") as OoiType?,
                arguments.getString("ooi_share_token"))
                .observe(lifecycleOwner, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the parent fragment when there is one gives the parent and all its child
        // fragments the same ConnectedAccountsViewModel instance; without a parent it is scoped to
        // this fragment alone.
        viewModel = ViewModelProvider(parentFragment ?: this).get(ConnectedAccountsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, fragmentContainer: ViewGroup?, savedInstanceState: Bundle?): View {
        // Toolbar, action button and container all come from this layout, so those ids must exist
        // in it.
        val holder = LayoutHolder.inflate(R.layout.fragment_content_module_ooi, inflater, fragmentContainer)
        val toolbar: Toolbar = holder.findView(R.id.toolbar)
        floatingActionButton = holder.findView(R.id.floating_action_button)
        setupToolbar(toolbar)
        container = holder.findView(R.id.linear_layout_container)
        return holder.view.apply(::markInsetsDirty)
    }

    fun onAction(action: OoiAction) {
        // Does nothing when no listener is set.
        actionListener?.onAction(action)
    }

    fun addContainerView(view: View, width: Int, height: Int) {
        // Width and height take layout param values such as MATCH_PARENT or WRAP_CONTENT; the view
        // goes into container, so this must run after onCreateView has set it.
        ViewLayoutUtils.addViewWithParams(container, view, LinearLayoutCompat.LayoutParams(width, height))
    }

    /**
     * Every handle overload forwards the concrete object unchanged to onDetailedLoaded, so
     * subclasses get one callback for all types and must check or cast themselves if they need the
     * specific class.
     */
    override fun handle(webcam: Webcam) {
        onDetailedLoaded(webcam)
    }

    override fun handle(lodging: Lodging) {
        onDetailedLoaded(lodging)
    }

    override fun handle(hut: Hut) {
        onDetailedLoaded(hut)
    }

    override fun handle(region: Region) {
        onDetailedLoaded(region)
    }

    override fun handle(comment: Comment) {
        onDetailedLoaded(comment)
    }

    override fun handle(poi: Poi) {
        onDetailedLoaded(poi)
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        onDetailedLoaded(accessibilityReport)
    }

    override fun handle(story: Story) {
        onDetailedLoaded(story)
    }

    override fun handle(challenge: Challenge) {
        onDetailedLoaded(challenge)
    }

    override fun handle(literature: Literature) {
        onDetailedLoaded(literature)
    }

    override fun handle(mountainLift: MountainLift) {
        onDetailedLoaded(mountainLift)
    }

    override fun handle(skiResort: SkiResort) {
        onDetailedLoaded(skiResort)
    }

    override fun handle(offer: Offer) {
        onDetailedLoaded(offer)
    }

    override fun handle(organization: Organization) {
        onDetailedLoaded(organization)
    }

    override fun handle(gastronomy: Gastronomy) {
        onDetailedLoaded(gastronomy)
    }

    override fun handle(avalancheReport: AvalancheReport) {
        onDetailedLoaded(avalancheReport)
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        onDetailedLoaded(sledgingTrack)
    }

    override fun handle(track: Track) {
        onDetailedLoaded(track)
    }

    override fun handle(user: User) {
        onDetailedLoaded(user)
    }

    override fun handle(skiRun: SkiRun) {
        onDetailedLoaded(skiRun)
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        onDetailedLoaded(snowShoeingTrack)
    }

    override fun handle(guide: Guide) {
        onDetailedLoaded(guide)
    }

    override fun handle(tour: Tour) {
        onDetailedLoaded(tour)
    }

    override fun handle(product: Product) {
        onDetailedLoaded(product)
    }

    override fun handle(condition: Condition) {
        onDetailedLoaded(condition)
    }

    override fun handle(socialGroup: SocialGroup) {
        onDetailedLoaded(socialGroup)
    }

    override fun handle(teamActivity: TeamActivity) {
        onDetailedLoaded(teamActivity)
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        onDetailedLoaded(crossCountrySkiRun)
    }

    override fun handle(knowledgePage: KnowledgePage) {
        onDetailedLoaded(knowledgePage)
    }

    override fun handle(document: Document) {
        onDetailedLoaded(document)
    }

    override fun handle(landingPage: LandingPage) {
        onDetailedLoaded(landingPage)
    }

    override fun handle(basket: Basket) {
        onDetailedLoaded(basket)
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        onDetailedLoaded(winterHikingTrack)
    }

    override fun handle(customPage: CustomPage) {
        onDetailedLoaded(customPage)
    }

    override fun handle(image: Image) {
        onDetailedLoaded(image)
    }

    override fun handle(task: Task) {
        onDetailedLoaded(task)
    }

    override fun handle(facility: Facility) {
        onDetailedLoaded(facility)
    }

    override fun handle(event: Event) {
        onDetailedLoaded(event)
    }

    /**
     * Implemented by whatever should receive the actions passed to onAction.
     */
    interface ActionListener {
        fun onAction(action: OoiAction)
    }
}
