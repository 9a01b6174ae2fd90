/*
 * Renders the paywall content for one page position, either as a comparison panel or as a
 * scrolling stack of cards. The secondary constructor stores the panels, paywall, position, offer
 * SKU data and trial-banner flag, and it takes the products from the paywall's pro and proPlus
 * entries. onCreateView asks PaywallExperiment which layout the position uses. In card mode it
 * calls populateCardViews, which chooses the product for the position, puts any sale and
 * free-trial banners first, then adds one feature panel per feature, each shown in a
 * PaywallCardView. Feature panels are looked up by name, and region-suffixed names are tried
 * first.
 */
package paywall

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Priority
import com.google.android.material.card.MaterialCardView
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.paywall.Paywall
import com.zendelix.sdk.objects.paywall.PaywallProduct
import com.zendelix.sdk.objects.platformdata.ValueHelpText
import com.zendelix.showcase.community.paywall.PaywallComparePanelView
import com.zendelix.showcase.framework.BaseFragment
import app.binding.LayoutHolder
import androidx.core.content.ContextCompat
import app.display.DensityInfo
import app.display.DimensionUtils
import app.support.BillingViewModel.BillingSku
import app.support.SubscriptionProduct2
import app.ui.fragments.TextViewHelper

class PaywallContentFragment() : BaseFragment() {

    /**
     * Sets all the state that onCreateView reads later. products is filled only when paywall is
     * non-null; otherwise it stays empty and populateCardViews adds no cards. With the no-argument
     * constructor every field keeps its default, so card mode renders nothing.
     */
    constructor(
        panels: List<ValueHelpText>?,
        paywall: Paywall?,
        position: Int,
        offerSkuData: List<BillingSku>?,
        showTrialBanner: Boolean?
    ) : this() {
        this.panels = panels
        this.paywall = paywall
        if (paywall != null) {
            products = listOf(paywall.pro, paywall.proPlus)
        }
        this.offerSkuData = offerSkuData
        this.position = position
        this.showTrialBanner = showTrialBanner
    }

    private var scrollView: NestedScrollView? = null
    private var cardviewsHolder: LinearLayout? = null
    private var comparePanelView: PaywallComparePanelView? = null
    /**
     * Candidates searched by populateCardViews, in the order pro, then proPlus.
     */
    private var products: List<PaywallProduct> = emptyList()
    private var panels: List<ValueHelpText>? = null
    private var paywall: Paywall? = null
    private var offerSkuData: List<BillingSku>? = null
    private var position: Int = 0
    private var showTrialBanner: Boolean? = null

    /**
     * Builds the card entries in a fixed order: the sale banner, then the free-trial banner, then
     * feature panels in the product's featureList order. It returns early if paywall, products or
     * panels is missing. For example, with both banners present the list is sale, trial,
     * features…, and saleCardId is 0, so only the sale card gets the 16:7 image while the trial
     * card gets 16:9.
     */
    private fun populateCardViews() {
        val paywall = paywall ?: return
        if (products.isEmpty()) {
            return
        }

        val panels = panels ?: return

        val paywallTextHelps = mutableListOf<ValueHelpText>()
        // -1 means no card is treated as the sale card, because forEachIndexed indexes start at 0.
        var saleCardId = -1

        // Matches on the SubscriptionProduct2 built from each product's subscription id against
        // the product the experiment assigns to this position. If nothing matches, the list stays
        // empty and no cards are added.
        val product = products.firstOrNull { product ->
            SubscriptionProduct2.fromId(product.subscriptionInfo.id) ==
                    PaywallExperiment.productForPosition(position)
        }
        if (product != null) {

            if (this.offerSkuData != null) {
                // see if we have to show sale banner
                val skuData = this.offerSkuData?.find {
                    it.sku == PaywallExperiment.productForPosition(position)?.skuId(requireContext())
                }
                // The sale card is added only when the offer data holds this position's SKU and
                // the paywall has sale info with a primary image.
                if (skuData != null) {
                    val saleInfo = paywall.getSaleInfo()

                    if (saleInfo != null) {
                        val saleImage = saleInfo.getPrimaryImage()
                        if (saleImage != null) {
                            val valueHelpText = ValueHelpText.builder()
                                .primaryImage(saleImage)
                                .build()
                            paywallTextHelps.add(valueHelpText)
                            saleCardId = 0
                        }
                    }
                }
            }

            val freeTrialBanner = paywall.freeTrialBanner
            // showTrialBanner must be exactly true, so null counts as off. If there is no sale
            // card, saleCardId becomes 0 here and the trial banner itself gets the 16:7 sale
            // ratio.
            if (freeTrialBanner != null && freeTrialBanner.isValid && showTrialBanner == true) {
                val valueHelpText = ValueHelpText.builder()
                    .primaryImage(freeTrialBanner.getBgImage())
                    .build()
                paywallTextHelps.add(valueHelpText)
                saleCardId = 0
            }

            // Features with no matching panel are skipped. A feature listed twice adds two cards.
            product.subscriptionInfo?.featureList?.forEach { feature ->
                findPanelForFeature(feature)?.let {
                    paywallTextHelps.add(it)
                }
            }
        }

        // Each entry becomes one card, appended to the holder in list order.
        paywallTextHelps.forEachIndexed { index, valueHelpText ->
            val panel = PaywallCardView(requireContext())
            panel.bindPanel(valueHelpText, index == saleCardId)
            cardviewsHolder?.addView(panel)
        }
    }

    /**
     * Tries feature_topoRegion first, then feature_region, then the bare feature name, and the
     * first hit wins. For example, feature offline with region de tries offline_de before offline.
     */
    fun findPanelForFeature(feature: String): ValueHelpText? {
        val regionTopo = paywall?.topoRegion
        if (regionTopo != null) {
            val region_feature = "${feature}_${regionTopo}"
            findPanelByName(region_feature)?.let { return it }
        }
        val region = paywall?.region
        if (region != null) {
            val region_feature = "${feature}_${region}"
            findPanelByName(region_feature)?.let { return it }
        }
        return findPanelByName(feature)
    }

    fun findPanelByName(feature: String): ValueHelpText? {
        // Returns the first panel whose name is exactly equal, or null when panels is null or
        // nothing matches.
        return panels?.firstOrNull { it.getName() == feature }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_paywall_content, inflater, container)

        scrollView = holder.findView(R.id.scroll_View)
        cardviewsHolder = holder.findView(R.id.cardviews_holder)
        comparePanelView = holder.findView(R.id.comparePanelView)

        // The layout mode is chosen per position. "compare" hides the scroll view and shows the
        // comparison panel, and any other value shows the cards.
        if (PaywallExperiment.layoutForPosition(position) == "compare") {
            scrollView?.visibility = View.GONE
            comparePanelView?.apply {
                visibility = View.VISIBLE
                paywall?.let { paywall ->
                    val skuDataNeeded = offerSkuData?.mapNotNull {
                        it.sku
                    }
                    this.bindPaywall(this@PaywallContentFragment.panels, paywall, skuDataNeeded)
                }
            }
        } else {
            scrollView?.visibility = View.VISIBLE
            comparePanelView?.visibility = View.GONE
            // Cards are built only when panels is non-null.
            panels?.let {
                // cardviews
                cardviewsHolder?.removeAllViews()
                populateCardViews()
            }
        }

        return holder.view
    }

    /**
     * Inner class so that bindPanel can reach the fragment's requireContext. Each card gets
     * rounded 16dp corners, a 1dp stroke and fixed gray colours.
     */
    inner class PaywallCardView(
        context: Context
    ) : MaterialCardView(context) {

        private var title: TextView? = null
        private var description: TextView? = null
        private var image: ImageView? = null
        private var icon: ImageView? = null

        init {
            inflate(context, R.layout.view_paywall_card, this)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // disable to force dark / inverted colors
                isForceDarkAllowed = false
            }

            setCardBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_27))
            radius = DimensionUtils.dpToPixels(context, 16f)
            setStrokeColor(ContextCompat.getColor(context, R.color.oa_gray_9f))
            strokeWidth = DimensionUtils.dpToPixelSize(context, 1f)

            // Margins need layoutParams, which the parent assigns when the card is added. A card
            // that has not yet been laid out takes the listener path and gets its 24dp margins at
            // its first layout. Reassigning layoutParams makes the new margins take effect.
            if (isLaidOut && !isLayoutRequested) {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    val margin = DimensionUtils.dpToPixelSize(context, 24f)
                    marginStart = margin
                    marginEnd = margin
                    bottomMargin = margin
                }?.let { layoutParams = it }
            } else {
                addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removing the listener first keeps it one-shot. Otherwise the layout
                        // requested by reassigning layoutParams would call it again.
                        v.removeOnLayoutChangeListener(this)

                        (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                            val margin = DimensionUtils.dpToPixelSize(context, 24f)
                            marginStart = margin
                            marginEnd = margin
                            bottomMargin = margin
                        }?.let { layoutParams = it }
                    }
                })
            }

            title = findViewById(R.id.title)
            description = findViewById(R.id.description)
            image = findViewById(R.id.image)
            icon = findViewById(R.id.icon)
        }

        /**
         * Each part is filled only when its data is present; otherwise the view keeps the
         * visibility set in the layout. salePanel only changes the image aspect ratio.
         */
        fun bindPanel(panel: ValueHelpText, salePanel: Boolean) {
            val primaryImage = panel.getPrimaryImage()
            val glideName = primaryImage?.id
            if (glideName != null) {
                val requests = OAGlide.with(context)
                image?.let { imageView ->
                    if (salePanel) {
                        (imageView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "16:7"
                    } else {
                        (imageView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "16:9"
                    }

                    // Requests the max-size image variant, and shows the same empty drawable while
                    // loading and on error.
                    requests.load(OAImage.builder(glideName).max().build())
                        .priority(Priority.NORMAL)
                        .placeholder(R.drawable.images_empty)
                        .error(R.drawable.images_empty).into(imageView)
                }
            }

            val panelTitle = panel.getTitle()
            if (panelTitle != null) {
                title?.text = panelTitle
                title?.visibility = View.VISIBLE
            }

            val descriptionView = description
            if (descriptionView != null) {
                val text = panel.getTexts()?.`long`
                if (text != null) {
                    // The long text goes through TextViewHelper.setTrimmedText rather than being
                    // set directly.
                    TextViewHelper.setTrimmedText(descriptionView, text)
                    descriptionView.visibility = View.VISIBLE
                }
            }

            val iconView = icon
            if (iconView != null) {
                val iconClass = panel.getIconClass()
                if (iconClass != null) {
                    // The icon URL is built from the icon class name plus the screen's density
                    // string, so the icon served matches the device density.
                    val url = OAX(requireContext()).platformData().iconFontIconUrl(
                        IconFontIconQuery.builder().name(iconClass)
                            .densityString(DensityInfo.fromResources(context.resources).densityString()).build()
                    )
                    // This request is scoped to the card view itself, while the main image request
                    // uses the context.
                    OAGlide.with(this@PaywallCardView).load(url).into(iconView)

                    iconView.visibility = View.VISIBLE
                }
            }

        }

    }


}
