/*
 * Renders the purchase footer of one paywall page: one or two subscription buttons, a cancellation
 * note, an underlined terms link and up to two footer links. The pager adapter builds each page
 * with its position, the paywall, the SKU list and a purchase listener. The paywall's pro and
 * proPlus products become a two-item list, and bindButton and updateCancelInfoText read the SKU
 * list at the same indexes. Button binding waits until the root view has been laid out, because
 * bindButton sizes its label from the button's measured width. Purchase taps go back through the
 * adapter's PurchaseClickListener.
 */
package paywall

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.binding.LayoutHolder
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.support.BillingViewModel
import app.support.SubscriptionProduct2
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.paywall.Paywall
import com.zendelix.sdk.objects.paywall.PaywallFooter
import com.zendelix.sdk.objects.paywall.PaywallProduct
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import dialog.AlertDialogFragment

class PaywallFooterFragment : BaseFragment {

    /**
     * Page index from the pager. On non-compare pages it is also used directly as the index into
     * products and skuData.
     */
    private var position: Int = 0
    private var paywall: Paywall? = null
    private var paywallFooter: PaywallFooter? = null
    /**
     * Holds pro at index 0 and proPlus at index 1 whenever a paywall was given. It is null
     * otherwise, which skips every button binding.
     */
    private var products: List<PaywallProduct>? = null
    /**
     * Read by the same index as products, so entry 0 must describe pro and entry 1 proPlus.
     */
    private var skuData: List<BillingViewModel.BillingSku>? = null
    private var purchaseClickListener: PaywallPagerAdapter.PurchaseClickListener? = null

    // Widgets
    private var highlightedButton: StandardButton? = null
    private var secondaryButton: StandardButton? = null
    private var conditionsText: TextView? = null
    private var footerLinksContainer: LinearLayout? = null
    private var cancelInfoText: TextView? = null

    /**
     * When this constructor is used, every field keeps its default. products then stays null and
     * no button gets bound.
     */
    constructor()

    constructor(position: Int,
                paywall: Paywall?,
                skuData: MutableList<BillingViewModel.BillingSku>?,
                purchaseListener: PaywallPagerAdapter.PurchaseClickListener?) : this() {
        this.position = position
        this.paywall = paywall
        this.paywallFooter = paywall?.footer

        paywall?.let {
            // The order matters: index 0 is pro and 1 is proPlus, matching the skuData order and
            // the single-page position.
            this.products = listOf(it.pro, it.proPlus)
        }

        this.skuData = skuData
        this.purchaseClickListener = purchaseListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_paywall_footer, inflater, container)

        highlightedButton = layoutHolder.findView(R.id.highlightedButton)
        secondaryButton = layoutHolder.findView(R.id.secondaryButton)
        cancelInfoText = layoutHolder.findView(R.id.subscriptionCancelInfoText)

        // bindButton converts the button width to sp to size the label, and the width is only
        // meaningful after layout. If the view is already laid out and has no pending layout
        // request, bind now; otherwise defer to the listener below.
        if (layoutHolder.view.isLaidOut && layoutHolder.view.isLayoutRequested.not()) {

            // Compare pages fill both buttons. Other pages show only the product at this page's
            // position.
            if (PaywallExperiment.pageType(position) == "compare") {
                // Compare page: bind the buttons depending on how many products can be purchased
                products?.let { productList ->
                    val productsPurchasable = productList.count {
                        it.userCanPurchase()
                    }

                    // With two purchasable products, the highlighted product goes on the
                    // highlighted button and the other on the secondary one. The cancel note
                    // follows the highlighted product. The elvis defaults apply only when products
                    // is null.
                    if (productsPurchasable >= 2) {
                        // Both Buttons available
                        highlightedButton?.let { button ->
                            val product = products?.indexOfFirst {
                                it.isHighlighted
                            } ?: 0
                            bindButton(button, product, button.width.toFloat())
                            updateCancelInfoText(product)
                        }
                        secondaryButton?.let { button ->
                            bindButton(button, products?.indexOfFirst {
                                it.isHighlighted.not()
                            } ?: 1, button.width.toFloat())
                        }
                    } else if (productsPurchasable >= 1) {
                        // Only one product can be purchased
                        highlightedButton?.let { button ->
                            val product = products?.indexOfFirst {
                                // Picks the first purchasable product. For example, if pro cannot
                                // be purchased and proPlus can, this is index 1.
                                it.userCanPurchase()
                            } ?: 0
                            bindButton(button, product, button.width.toFloat())
                            updateCancelInfoText(product)
                        }
                        secondaryButton?.let { button ->
                            showMembershipButton(button)
                        }
                    } else {
                        // Nothing to purchase: show the membership button on both
                        highlightedButton?.let { button ->
                            showMembershipButton(button)
                            // No product is shown here, so the note uses the no-trial text.
                            updateCancelInfoText(null)
                        }
                        secondaryButton?.let { button ->
                            showMembershipButton(button)
                        }
                    }
                }

                // Both buttons are made visible on compare pages, whichever branch ran above.
                secondaryButton?.visibility = View.VISIBLE
                highlightedButton?.visibility = View.VISIBLE
            } else {
                // Single product page
                products?.let { productList ->
                    productList[position]?.let { product ->

                        // Show only if user can purchase this product
                        if (product.userCanPurchase()) {

                            // When the product is purchasable, the highlighted button is bound at
                            // this page's position and the secondary button is removed from the
                            // layout.
                            highlightedButton?.let { button ->
                                button.visibility = View.VISIBLE
                                bindButton(button, position, button.width.toFloat())
                                updateCancelInfoText(position)
                            }
                            secondaryButton?.let {
                                it.visibility = View.GONE
                            }
                        } else {
                            // When it is not purchasable, the highlighted button is removed and
                            // the secondary button shows the membership state instead.
                            highlightedButton?.let {
                                it.visibility = View.GONE
                            }

                            secondaryButton?.let { button ->
                                showMembershipButton(button)
                                updateCancelInfoText(null)
                                button.visibility = View.VISIBLE
                            }
                        }
                    }
                }

            }
        } else {
            // Deferred copy of the binding above, run once on the next layout pass. The two copies
            // must be changed together to stay in step.
            layoutHolder.view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, leftWas: Int, topWas: Int, rightWas: Int, bottomWas: Int) {
                    // The listener is removed first, so later layout changes, including those
                    // caused by setting the button text, do not rebind.
                    v.removeOnLayoutChangeListener(this)

                    if (PaywallExperiment.pageType(position) == "compare") {
                        // Compare page: bind the buttons depending on how many products can be purchased
                        products?.let { productList ->
                            val productsPurchasable = productList.count {
                                it.userCanPurchase()
                            }

                            if (productsPurchasable >= 2) {
                                // Both Buttons available
                                highlightedButton?.let { button ->
                                    val product = products?.indexOfFirst {
                                        it.isHighlighted
                                    } ?: 0
                                    bindButton(button, product, button.width.toFloat())
                                    updateCancelInfoText(product)
                                }
                                secondaryButton?.let { button ->
                                    bindButton(button, products?.indexOfFirst {
                                        it.isHighlighted.not()
                                    } ?: 1, button.width.toFloat())
                                }
                            } else if (productsPurchasable >= 1) {
                                // Only one product can be purchased
                                highlightedButton?.let { button ->
                                    val product = products?.indexOfFirst {
                                        it.userCanPurchase()
                                    } ?: 0
                                    bindButton(button, product, button.width.toFloat())
                                    updateCancelInfoText(product)
                                }
                                secondaryButton?.let { button ->
                                    showMembershipButton(button)
                                }
                            } else {
                                // Nothing to purchase: show the membership button on both
                                highlightedButton?.let { button ->
                                    showMembershipButton(button)
                                    updateCancelInfoText(null)
                                }
                                secondaryButton?.let { button ->
                                    showMembershipButton(button)
                                }
                            }
                        }

                        secondaryButton?.visibility = View.VISIBLE
                        highlightedButton?.visibility = View.VISIBLE
                    } else {
                        // Single product page
                        products?.let { productList ->
                            productList[position]?.let { product ->

                                // Show only if user can purchase this product
                                if (product.userCanPurchase()) {

                                    highlightedButton?.let { button ->
                                        button.visibility = View.VISIBLE
                                        bindButton(button, position, button.width.toFloat())
                                        updateCancelInfoText(position)
                                    }
                                    secondaryButton?.let {
                                        it.visibility = View.GONE
                                    }
                                } else {
                                    highlightedButton?.let {
                                        it.visibility = View.GONE
                                    }

                                    secondaryButton?.let { button ->
                                        showMembershipButton(button)
                                        updateCancelInfoText(null)
                                        button.visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                    }
                }
            })
        }

        // The terms link is underlined and opens the terms dialog. Its text is set later, in
        // populateFooterLinks.
        conditionsText = layoutHolder.findView(R.id.subscriptionConditions)
        if (conditionsText != null) {
            limitTextScale(conditionsText!!)
            // Set underline flag
            conditionsText!!.paintFlags = conditionsText!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            conditionsText!!.setOnClickListener {
                showSubscriptionTerms()
            }
        }

        footerLinksContainer = layoutHolder.findView(R.id.footerLinksContainer)
        // Must run after conditionsText is looked up, because it writes the terms title into that
        // view.
        populateFooterLinks()

        return layoutHolder.view
    }

    /**
     * Does nothing when the paywall has no footer. Otherwise the dialog is shown under the tag
     * subscription_condition.
     */
    private fun showSubscriptionTerms() {
        this.paywallFooter?.let { paywallFooter ->
            val dialog = AlertDialogFragment.newBuilder()
                    .title(paywallFooter.subscriptionTermsTitle)
                    .message(paywallFooter.subscriptionTermsText)
                    .positiveButton(getString(R.string.ok))
                    .build()

            showDialog(dialog, "subscription_condition")
        }
    }

    /**
     * A null position means no purchasable product is shown. Otherwise the trial wording appears
     * only for a trial SKU that is not introductory. Both isTrial true with isIntroductory true,
     * and isTrial false, give the no-trial text, as does a null skuData.
     */
    private fun updateCancelInfoText(skuProductPosition: Int?) {
        if (skuProductPosition == null) {
            cancelInfoText?.text = getString(R.string.paywall_android_no_trial_cancel_info_text)
            return
        }

        val sku = this.skuData?.get(skuProductPosition)
        if (sku?.isTrial == true && sku.isIntroductory.not()) {
            cancelInfoText?.text = getString(R.string.paywall_android_cancel_info_text)
        } else {
            cancelInfoText?.text = getString(R.string.paywall_android_no_trial_cancel_info_text)
        }
    }

    /**
     * Binds the product and SKU found at the same index onto the button, and returns early when
     * either list is null.
     */
    private fun bindButton(button: StandardButton, position: Int, buttonWidth: Float) {
        val sku = skuData?.get(position) ?: return
        val paywallProduct = products?.get(position) ?: return

        // A SKU counts as unavailable when it lacks a price or a price amount, or when its
        // availability is anything other than AVAILABLE, USER_NOT_LOGGED_IN or
        // ALREADY_OWNS_PRODUCT.
        val isNotAvailable = sku.price() == null
                || sku.priceAmount() == null
                || (sku.availability() != BillingViewModel.SkuAvailability.AVAILABLE
                && sku.availability() != BillingViewModel.SkuAvailability.USER_NOT_LOGGED_IN
                && sku.availability() != BillingViewModel.SkuAvailability.ALREADY_OWNS_PRODUCT)

        // Unavailable SKUs get a plain SKU label and available ones get offer text. Both are sized
        // against the button width in sp.
        val offerLabel: Spannable = if (isNotAvailable) {
            PriceFormatter.buildSkuLabel(paywallProduct.subscriptionInfo.title, sku,
                    DimensionUtils.pxToSp(requireContext(), buttonWidth),
                    requireContext())
        } else {
            PriceFormatter.buildOfferText(paywallProduct.subscriptionInfo.title, sku,
                    DimensionUtils.pxToSp(requireContext(), buttonWidth),
                    requireContext())
        }

        // The text, scaling and click handler are only reapplied when the label changes.
        // limitTextScale divides the current size, so running it on every bind would keep
        // shrinking the text.
        if (button.text.toString() != offerLabel.toString()) {
            button.text = offerLabel

            limitTextScale(button)

            button.setOnClickListener { v ->
                if (!isNotAvailable) {
                    // An available SKU reports the subscription id and its possibly null offer id.
                    // An unavailable one only shows a toast.
                    purchaseClickListener?.onPurchase(paywallProduct.subscriptionInfo.id, sku.offerId())
                } else {
                    Toast.makeText(context, R.string.not_available, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // The icon is set on every call, even when the label was unchanged.
        setButtonIcon(button, products?.get(position), products?.get(position)?.isHighlighted)
    }

    /**
     * Picks the icon by subscription id: dark variants for a highlighted product, white ones
     * otherwise, and no icon for any other id. The icon is 28dp with a padding of minus that size,
     * the same layout showMembershipButton uses.
     */
    private fun setButtonIcon(button: StandardButton?, paywallProduct: PaywallProduct?, isHighlighted: Boolean?) {
        if (button == null || paywallProduct == null) {
            return
        }

        val drawable = when {
            paywallProduct.subscriptionInfo.id == SubscriptionProduct2.PRO_PLUS.productId -> {
                if (isHighlighted == true) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_plus_black_24dp)
                } else {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_plus_white_24dp)
                }
            }
            paywallProduct.subscriptionInfo.id == SubscriptionProduct2.PRO.productId -> {
                if (isHighlighted == true) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_24dp)
                } else {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_white_24dp)
                }
            }
            else -> {
                null
            }
        }

        button.icon = drawable
        button.iconSize = DimensionUtils.dpToPixelSize(requireContext(), 28f)
        button.iconGravity = 1
        button.iconPadding = -DimensionUtils.dpToPixelSize(requireContext(), 28f)
        button.gravity = Gravity.CENTER
    }

    /**
     * Writes the trimmed terms title into conditionsText, then rebuilds the link row from at most
     * the first two footer links. The container is cleared first, so repeated calls do not stack
     * links.
     */
    private fun populateFooterLinks() {
        this.paywallFooter?.let { paywallFooter ->
            // conditions text
            conditionsText?.text = paywallFooter.subscriptionTermsTitle.trim()

            // footer links
            footerLinksContainer?.removeAllViews()
            // Counts every footer link, not only the two taken. With three links the index never
            // reaches 2, so both views get the non-last styling.
            val numLinks = paywallFooter.footerLinks.size
            paywallFooter.footerLinks.take(2).forEachIndexed { index, item ->
                val linkView = TextView(requireContext())
                linkView.isClickable = true
                @Suppress("InlinedApi")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    linkView.isForceDarkAllowed = false
                }
                linkView.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
                linkView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        linkView.resources.getDimension(R.dimen.text_small))
                linkView.paintFlags = linkView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                // Weight 1 gives each link an equal share of the row's width.
                var linkViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                linkViewParams.gravity = Gravity.CENTER_HORIZONTAL
                linkView.layoutParams = linkViewParams
                linkView.isSingleLine = true
                // With two links, the first is end-aligned and the second start-aligned, so both
                // sit against the center. Each is single-line with an end ellipsis, so long labels
                // are cut rather than wrapped.
                if (index == numLinks - 1) {
                    linkView.gravity = Gravity.START
                    linkView.ellipsize = TextUtils.TruncateAt.END
                } else {
                    linkView.gravity = Gravity.END
                    linkView.ellipsize = TextUtils.TruncateAt.END
                }

                // With 4dp as the unit, the first link gets 4dp left and 8dp right padding, and
                // the last gets 8dp left and 4dp right, doubling the gap on the center side. A
                // single link counts as last.
                var smallDimen = DimensionUtils.dpToPixelSize(requireContext(), 4f)
                val leftRightPadding = if (index == numLinks - 1) 2 * smallDimen else smallDimen
                linkView.setPadding(leftRightPadding, smallDimen, if (index == numLinks - 1) smallDimen else 2 * smallDimen, 0)

                linkView.isAllCaps = false
                linkView.minHeight = 0
                linkView.setTypeface(null, Typeface.NORMAL)
                linkView.text = item.linkText
                linkView.setOnClickListener { v ->
                    val intent = IntentFactory.createIfResolvableFromUrl(linkView.context, item.link)
                    intent?.let {
                        startActivity(it)
                    }
                }

                limitTextScale(linkView)

                footerLinksContainer?.addView(linkView)
            }
        }
    }

    /**
     * Above a font scale of 1.5, the size is divided by the scale to undo it: at scale 2.0, a 28px
     * text becomes 14px. Scales of 1.5 or less are left alone. Because it divides the current
     * size, each extra call on the same view shrinks it again.
     */
    private fun limitTextScale(textView: TextView) {
        // Shrink the text back when the system font scale is very large
        val fontScale = resources.configuration.fontScale

        if (fontScale > 1.5f) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.textSize / fontScale)
        }
    }

    /**
     * Shows the owned-membership label and checked icon with the same icon layout as
     * setButtonIcon. No click listener is set here, so any listener the button already has stays
     * in place.
     */
    private fun showMembershipButton(button: StandardButton) {
        button.text = getString(R.string.landingpage_pro_button_yourMembership)
        button.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_checked_white_24dp)
        button.iconSize = DimensionUtils.dpToPixelSize(requireContext(), 28f)
        button.iconGravity = 1
        button.iconPadding = -DimensionUtils.dpToPixelSize(requireContext(), 28f)
        button.gravity = Gravity.CENTER
        limitTextScale(button)
    }
}
