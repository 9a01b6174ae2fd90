/*
 * Shows the rules of a protected area for a Region on a detail page. bind hands the detailed
 * object back through detailed.apply(this), which calls the handle overload for that object's
 * concrete type. Only handle(Region) does any work: it rebuilds the contents of rulesContainer and
 * passes the rules to rulesView. The icon row is filled later, once it has been measured, by
 * IconsLayoutListener, which calls back into addRuleIcon. A tap on that row reaches the page
 * through the listener passed to setListener.
 */
package com.zendelix.showcase.content.verbose.views

import app.action2.DetailCallback
import app.action2.OoiAction
import app.action2.RuleViewHelper
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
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
import com.zendelix.showcase.framework.ViewLayoutUtils
import app.avalanche.ui.OoiDetailedView
import app.display.HtmlUtils
import app.display.DimensionUtils
import app.units.format.FormatterFactory
import app.ui.fragments.TextViewHelper

/**
 * An OoiDetailedView that shows the rules and regulations of a protected area region
 */
class OoiRestrictionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs), OoiDetailedView, OoiDetailedAction {

    /**
     * Stays null until setListener is called. Until then, a tap on the icon row is silently
     * dropped by openRulesAndRegulations.
     */
    private var listener: DetailCallback? = null
    /**
     * Holds the dividers, title, icon row and footer that handle(region) builds. It is emptied at
     * the start of every handle(region) call that carries protected area info.
     */
    private var rulesContainer: LinearLayout? = null
    private var rulesView: OoiDetailedRulesView? = null

    /**
     * Width and height of each rule icon, 40dp converted to pixels. IconsLayoutListener reads it,
     * together with iconMargin, to work out how many icons fit on one line.
     */
    private var iconSize: Int = DimensionUtils.dpToPixelSize(context, 40f)
    /**
     * Gap after every icon, including the last one. One icon therefore takes iconSize + iconMargin
     * pixels of the row.
     */
    private val iconMargin = DimensionUtils.dpToPixelSize(context, 12f)

    init {
        // Runs during construction, so the child views exist before bind can be called.
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Passing this as the root attaches the inflated layout into this ConstraintLayout. The
        // findViewById calls below work only after this line.
        inflate(context, R.layout.ooi_detailed_module_restrictions, this)
        rulesContainer = findViewById(R.id.content)
        rulesView = findViewById(R.id.entry_behaviour_view)

        // The view starts hidden. It becomes visible only in handle(region), so an object of any
        // other type leaves it GONE.
        visibility = GONE
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // Double dispatch: the detailed object picks the matching handle overload below, so bind
        // needs no type checks.
        detailed.apply(this)
    }

    override fun setListener(listener: DetailCallback) {
        this.listener = listener
    }

    // Only regions carry protected area info; all other types are ignored
    override fun handle(accessibilityReport: AccessibilityReport) {}

    override fun handle(avalancheReport: AvalancheReport?) {}

    override fun handle(basket: Basket) {}

    override fun handle(challenge: Challenge) {}

    override fun handle(comment: Comment) {}

    override fun handle(condition: Condition) {}

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(document: Document) {}

    override fun handle(event: Event) {}

    override fun handle(facility: Facility) {}

    override fun handle(gastronomy: Gastronomy) {}

    override fun handle(guide: Guide) {}

    override fun handle(hut: Hut) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(literature: Literature) {}

    override fun handle(lodging: Lodging) {}

    override fun handle(mountainLift: MountainLift) {}

    override fun handle(offer: Offer) {}

    override fun handle(organization: Organization) {}

    override fun handle(poi: Poi) {}

    override fun handle(product: Product) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(skiRun: SkiRun) {}

    override fun handle(sledgingTrack: SledgingTrack) {}

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {}

    override fun handle(socialGroup: SocialGroup) {}

    override fun handle(story: Story) {}

    override fun handle(task: Task) {}

    override fun handle(teamActivity: TeamActivity) {}

    override fun handle(tour: Tour) {}

    override fun handle(track: Track) {}

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {}

    override fun handle(winterHikingTrack: WinterHikingTrack) {}

    override fun handle(region: Region) {
        // Without protected area info, the method returns before touching anything. Visibility and
        // the contents of the container stay exactly as a previous call left them.
        val protectedAreaInfo = region.protectedAreaInfo ?: return
        // The page binds again when fresher details arrive; the parts below are built anew instead of added twice.
        rulesContainer?.removeAllViews()

        // The view is only shown for regions with protected area info
        visibility = VISIBLE

        // The entry behaviour rules are drawn by rulesView itself. This method only builds the
        // icon section and the footer around it.
        rulesView?.showProtectedAreaRules(protectedAreaInfo)

        // These are 12dp, 16dp and 20dp in pixels. They are used as the paddings of the title, the
        // icon row and the footer.
        val smallMargin = DimensionUtils.dpToPixelSize(context, 12f)
        val margin = DimensionUtils.dpToPixelSize(context, 16f)
        val topMargin = DimensionUtils.dpToPixelSize(context, 20f)

        // The whole icon section is added only when there is at least one restricted rule icon.
        // That section is a divider, a title, the icon row and a closing divider.
        if (!protectedAreaInfo.restrictedRulesIcons().isNullOrEmpty()) {
            rulesContainer?.apply {
                val divider = DividerView(context, false, false)
                // A 20dp top padding separates the section from the rules shown above it.
                divider.setPadding(0, topMargin, 0, 0)
                addView(divider, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            }

            rulesContainer?.apply {
                val titleTextView = TextView(context).apply {
                    text = context.getString(R.string.protectedarea_rulesandregulations_all)
                    setTextColor(ContextCompat.getColor(context, R.color.oa_gray_27))
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        context.resources.getDimensionPixelSize(R.dimen.text_subtitle).toFloat()
                    )

                    // There is no bottom padding, so the icon row, with its own 12dp top padding,
                    // follows directly below.
                    setPadding(margin, smallMargin, margin, 0)

                }

                addView(titleTextView)
            }

            rulesContainer?.apply {
                // The row is added empty. Its width is unknown until layout, so the icons are
                // added by IconsLayoutListener once the row has been measured.
                val iconsLayout = LinearLayout(context).apply {
                    setPadding(margin, smallMargin, margin, smallMargin)
                    // Each bind creates a new row with its own listener. The listener removes
                    // itself after its first run.
                    viewTreeObserver.addOnGlobalLayoutListener(
                        IconsLayoutListener(this, this@OoiRestrictionsView, region)
                    )
                    // The whole row is clickable, not each icon on its own.
                    setOnClickListener { openRulesAndRegulations(it) }
                }
                addView(iconsLayout)
            }

            rulesContainer?.addView(
                DividerView(context, false, false),
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        }

        // Footer text built from the protected area's external URL
        if (!protectedAreaInfo.restrictedRulesIcons()
                .isNullOrEmpty() || !protectedAreaInfo.entryBehaviourRules().isNullOrEmpty()
        ) {
            rulesContainer?.apply {
                val textView = TextView(context).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    // The footer text is HTML built from externalUrl, and it may contain images
                    // that are resolved from app resources.
                    TextViewHelper.setHtmlWithGetter(
                        this,
                        RuleViewHelper.buildAdoptedFromText(
                            context,
                            region.protectedAreaInfo?.externalUrl
                        ),
                        true,
                        HtmlUtils.ResourceImageGetter(context)
                    )
                    setTextColor(ContextCompat.getColor(context, R.color.oa_gray_6f))
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        context.resources.getDimensionPixelSize(R.dimen.text_subtext).toFloat()
                    )
                    setPadding(margin, topMargin, margin, topMargin)
                }
                addView(textView)
            }
        }
    }

    @SuppressLint("NewApi")
    private fun addRuleIcon(rulesIconView: LinearLayout, iconName: String, showGradient: Boolean) {
        val iconView = ImageView(context)
        // isForceDarkAllowed exists only from Android Q onward, and this version check guards it.
        // The icons keep their own colours instead of being recoloured in dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            iconView.isForceDarkAllowed = false
        }
        // Each icon is a fixed square of iconSize pixels, which matches the slot width used in
        // IconsLayoutListener.
        val lp = LinearLayout.LayoutParams(iconSize, iconSize)
        lp.marginEnd = iconMargin
        iconView.layoutParams = lp

        iconView.context.apply {
            RuleViewHelper.loadRuleIcon(this, iconView, iconName)

            // The gradient is placed on the last icon that fits, to show that more rules exist
            // than are displayed. Its dark or light variant follows the current theme.
            if (showGradient) {
                val background = ContextCompat.getDrawable(
                    this,
                    if (ViewLayoutUtils.isDarkMode(this)) R.drawable.half_right_dark_gradient else R.drawable.half_right_white_gradient
                )
                iconView.foreground = background
            }
        }
        rulesIconView.addView(iconView)
    }

    private fun openRulesAndRegulations(view: View) {
        // The view argument is not read. Every tap sends the same action.
        listener?.onResult(OoiAction.OPEN_RULES_AND_REGULATIONS)
    }

    /**
     * LayoutListener that springs into action once the view is measured
     * It will be in charge of adding enough icons to fill the whole empty space (without overflowing)
     */
    class IconsLayoutListener(
        private val layout: LinearLayout,
        private val view: OoiRestrictionsView,
        private val region: Region
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            // The number of whole icon slots in the row's inner width, using integer division.
            // Example: width 1000px, padding 48px on each side, iconSize 120px and iconMargin 36px
            // give (1000 - 96) / 156 = 5. If the inner width is smaller than one slot, the result
            // is 0.
            val numberOfRules = (layout.width - layout.paddingLeft - layout.paddingRight) / (view.iconSize + view.iconMargin)
            // With 8 icons and 5 slots, only the first 5 are added. With 0 slots and any icons,
            // take(0) adds nothing and the row stays empty.
            if (region.protectedAreaInfo.restrictedRulesIcons().size > numberOfRules) {
                region.protectedAreaInfo.restrictedRulesIcons()
                    .take(numberOfRules)
                    .forEachIndexed { index, icon ->
                        val shouldAddGradient =
                            index == numberOfRules - 1       // If this is the last one, we gradient it out
                        view.addRuleIcon(layout, icon, shouldAddGradient)
                    }
            } else {
                // All icons fit, so every icon is added and none of them is faded.
                region.protectedAreaInfo.restrictedRulesIcons().forEach {
                    view.addRuleIcon(layout, it, false)
                }
            }

            // Removing the listener after its first run ensures icons are added only once.
            // Otherwise, every later layout pass, including the one caused by adding these icons,
            // would append another set.
            layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }

    }

}
