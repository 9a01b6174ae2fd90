/*
 * Shows a purchase panel for premium tours and premium literature collections that the user cannot
 * access yet, and hides itself for every other item. The host must call bind(fragment, viewModel)
 * first. Both refreshDisplay and bind(oax, ...) throw IllegalStateException while either of those
 * is missing. refreshDisplay picks the tour or collection layout from the stored OoiDetailed. For
 * collections, onlineSelected chooses between the subscription offer and the printed book.
 * bindPurchaseButton then either follows SKU updates from BillingViewModel to set the button text
 * and enabled state, or shows the print price and sends clicks to the DetailCallback. Subscription
 * clicks pass through UserAccessGate before a purchase or navigation starts.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import app.access.UserAccessGate
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import androidx.core.content.ContextCompat
import app.duration.ResourceTextBuilder
import app.menu.Navigator
import app.support.BillingViewModel
import app.support.BillingViewModel.BillingSku
import app.support.BillingViewModel.SkuAvailability
import app.support.FragmentBinder
import app.support.PurchaseSettings
import app.support.SubscriptionProduct
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment

class PremiumView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), OoiDetailedView,
    FragmentBinder {

    /**
     * Both are set only by bind(fragment, viewModel). While either is null, refreshDisplay and the
     * content bind throw.
     */
    private var viewModel: BillingViewModel? = null
    private var fragment: BaseFragment? = null

    private var switchLayout: ConstraintLayout? = null
    private var purchaseButton: Button? = null
    private var tourText: TextView? = null
    private var onlineSwitch: LinearLayout? = null
    private var printSwitch: LinearLayout? = null
    private var checkmark1: ImageView? = null
    private var checkmark2: ImageView? = null
    private var bulletPoint0: TextView? = null
    private var bulletPoint1: TextView? = null
    private var bulletPoint2: TextView? = null
    private var bulletPoint3: TextView? = null
    private var savingText: TextView? = null
    private var unlockedText: TextView? = null
    private var printText: TextView? = null

    private var listener: DetailCallback? = null

    /**
     * This is the item from the last content bind. While it is null, refreshDisplay hides the
     * panel and returns, so selection calls made before data arrives have no visible effect.
     */
    private var detailed: OoiDetailed? = null
    /**
     * Starts on the online offer. It changes the collection layout and the button branch, but
     * tours always take the subscription path because isLiterature is false for them.
     */
    private var onlineSelected: Boolean = true

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_premium, this)
        // Starts hidden. Only refreshDisplay and updatePriceButton make it visible.
        setVisibility(View.GONE)

        switchLayout = findViewById(R.id.premium_switch_layout)
        purchaseButton = findViewById(R.id.description_button_purchase)
        tourText = findViewById(R.id.premium_tour_text)
        bulletPoint0 = findViewById(R.id.premium_bulletpoint_0)
        bulletPoint1 = findViewById(R.id.premium_bulletpoint_1)
        bulletPoint2 = findViewById(R.id.premium_bulletpoint_2)
        bulletPoint3 = findViewById(R.id.premium_bulletpoint_3)
        savingText = findViewById(R.id.premium_bulletpoint_4)
        unlockedText = findViewById(R.id.premium_unlocked)
        printText = findViewById(R.id.premium_print_text)
        checkmark1 = findViewById(R.id.checkmark1)
        checkmark2 = findViewById(R.id.checkmark2)

        // One ShapeDrawable instance is the background of both checkmarks. It takes its size from
        // checkmark1's max dimensions, so both circles match that size and colour.
        val drawable = ShapeDrawable(OvalShape())
        checkmark1?.let { drawable.intrinsicHeight = it.maxHeight }
        checkmark1?.let { drawable.intrinsicWidth = it.maxWidth }
        drawable.paint.color = ContextCompat.getColor(
            context,
            R.color.customer_colors__group_b
        )
        this.checkmark1?.background = drawable
        this.checkmark2?.background = drawable
        // The colour filter tints the checkmark image in the text colour so it stands out against
        // the filled circle behind it.
        this.checkmark1?.setColorFilter(
            ContextCompat.getColor(
                context,
                R.color.customer_colors__group_b_text
            )
        )
        this.checkmark2?.setColorFilter(
            ContextCompat.getColor(
                context,
                R.color.customer_colors__group_b_text
            )
        )

        onlineSwitch = findViewById(R.id.premium_switch_1)
        // Each switch only flips onlineSelected and redraws. No purchase starts from here.
        onlineSwitch?.setOnClickListener { view -> onOnlineSwitchClicked() }
        printSwitch = findViewById(R.id.premium_switch_2)
        printSwitch?.setOnClickListener { view -> onPrintSwitchClicked() }
    }

    override fun setListener(newListener: DetailCallback) {
        this.listener = newListener
    }

    override fun bind(fragment: BaseFragment, viewModel: BillingViewModel) {
        this.fragment = fragment
        this.viewModel = viewModel
    }

    private fun onOnlineSwitchClicked() {
        selectOnlinePurchase()
    }

    private fun onPrintSwitchClicked() {
        selectPrintPurchase()
    }

    /**
     * These are public so the host can preselect an option. Both throw through refreshDisplay if
     * bind(fragment, viewModel) has not run yet.
     */
    fun selectOnlinePurchase() {
        this.onlineSelected = true
        refreshDisplay()
    }

    fun selectPrintPurchase() {
        this.onlineSelected = false
        refreshDisplay()
    }

    private fun refreshDisplay() {
        if (viewModel == null || fragment == null) {
            throw IllegalStateException("BillingView#provide() not called. Should be called directly after the view is created")
        }

        // The panel is hidden first so that every early return below leaves it hidden. Only the
        // tour and collection branches that pass all checks make it visible.
        setVisibility(View.GONE)

        val ooi = detailed ?: return

        // remove premium
        if (!(resources.getBoolean(R.bool.in_app_purchases__enabled))) {
            // When the in_app_purchases__enabled boolean resource is false, the panel stays hidden
            // for every item.
            return
        }

        // ------- TOURS -------
        if (ooi is Tour) {
            // A tour counts as premium when it has premium meta and isUserAccess is not true, so
            // false and null both mean no access. This layout hides the switch row, the first
            // bullet and the saving text, and the other bullets keep whatever visibility they had.
            if ((ooi.meta?.premium != null) && (ooi.meta?.premium?.isUserAccess != true)) {
                // premium tour
                setVisibility(View.VISIBLE)
                switchLayout?.setVisibility(View.GONE)
                bulletPoint0?.setVisibility(View.GONE)
                savingText?.setVisibility(View.GONE)
                bindPurchaseButton(ooi)
                return
            }
        }

        // ------- COLLECTIONS -------
        if (ooi is Literature) {

            // test if premium collection
            if (ooi.hasLabel(Label.PREMIUM)) {

                // Uses the same access rule as tours, and additionally requires the PREMIUM label
                // checked above.
                if ((ooi.meta?.premium != null) && (ooi.meta?.premium?.isUserAccess != true)) {
                    setVisibility(View.VISIBLE)
                    tourText?.setVisibility(View.GONE)

                    if (onlineSelected) {

                        // number of tours
                        bulletPoint0?.text = ResourceTextBuilder.Factory
                            .createWithResource(context, R.string.purchase_online_tourAmount)
                            .withValue(ooi.oois.size.toString())
                            .text
                        bulletPoint0?.setVisibility(View.VISIBLE)
                        bulletPoint1?.setVisibility(View.VISIBLE)
                        bulletPoint2?.setVisibility(View.VISIBLE)
                        bulletPoint3?.setVisibility(View.VISIBLE)

                        // saving
                        val price = ooi.meta?.premium?.price
                        val realPrice = ooi.priceInfo?.price

                        // If either price is missing, the saving line is hidden instead of showing
                        // a guessed value.
                        if ((price != null) && (realPrice != null)) {
                            // Saving is the premium price as a share of the item's own price,
                            // inverted and truncated. For example, premium 15 and real 20 give
                            // fraction 0.75 and 25 percent, while 15 and 21 give 28.57, which
                            // shows as 28.
                            val fraction = price.toDouble() / realPrice
                            val percentage = (100 * (1 - fraction)).toInt()
                            savingText?.text = ResourceTextBuilder.Factory
                                .createWithResource(context, R.string.purchase_online_saving)
                                .withValue(percentage.toString())
                                .text
                            savingText?.setVisibility(View.VISIBLE)
                        } else {
                            savingText?.setVisibility(View.GONE)
                        }

                        // check marks
                        checkmark1?.setVisibility(View.VISIBLE)
                        // INVISIBLE rather than GONE keeps the unchecked mark's space, so the
                        // switch row does not shift when the selection changes.
                        checkmark2?.setVisibility(View.INVISIBLE)
                        printText?.setVisibility(View.GONE)

                    } else {
                        bulletPoint0?.setVisibility(View.GONE)
                        bulletPoint1?.setVisibility(View.GONE)
                        bulletPoint2?.setVisibility(View.GONE)
                        bulletPoint3?.setVisibility(View.GONE)
                        savingText?.setVisibility(View.GONE)
                        checkmark1?.setVisibility(View.INVISIBLE)
                        checkmark2?.setVisibility(View.VISIBLE)

                        // isbn
                        val isbn = ooi.isbn

                        // When isbn is null, printText keeps its previous text and visibility.
                        if (isbn != null) {
                            printText?.text = ResourceTextBuilder.Factory
                                .createWithResource(context, R.string.isbn_label)
                                .withValue(isbn)
                                .text
                            printText?.setVisibility(View.VISIBLE)
                        }
                    }

                    // button
                    bindPurchaseButton(ooi)
                    return
                }
            }
        }
    }

    private fun bindPurchaseButton(ooi: OoiDetailed) {
        // The button starts disabled with the error_price text. It stays that way until the SKU
        // observer or the print branch sets a real state, or when the subscription product cannot
        // be resolved.
        purchaseButton?.setText(context.getString(R.string.error_price))
        purchaseButton?.setEnabled(false)

        // Both checks must hold. Any item that fails them, including every tour, uses the
        // subscription branch regardless of onlineSelected.
        val isLiterature = ((ooi.type == OoiType.LITERATURE) && (ooi is Literature))

        if (!isLiterature || onlineSelected) {
            // SUBSCRIPTIONS
            val product =
                SubscriptionProduct.fromPriceInfo(ooi.meta?.premium) ?: return
            val skuId = product.skuId(context)
            val purchaseOption = product.purchaseOption(context)

            // Observing with the fragment's view lifecycle owner ties SKU updates to the
            // fragment's view, so they stop when that view is destroyed.
            val owner = fragment?.viewLifecycleOwner ?: throw IllegalStateException(
                "apply(OoiDetailed) called although Fragment viewLifecycle is null"
            )

            // Each emitted sku, possibly null, is passed to updatePriceButton together with the
            // product and item captured from this bind.
            viewModel
                ?.observeSku(skuId, purchaseOption, null)
                ?.observe(owner) { sku ->
                    updatePriceButton(
                        ooi = ooi,
                        product = product,
                        isLiterature = isLiterature,
                        sku = sku
                    )
                }

            // The click uses the product, SKU id and purchase option captured at this bind, so a
            // later rebind installs a new listener with fresh values.
            purchaseButton?.setOnClickListener { view ->
                launchPurchase(
                    product = product,
                    skuId = skuId,
                    productInfo = purchaseOption,
                    ooi = ooi
                )
            }
        } else {
            // PRINT
            val printed = ooi as Literature
            val price = printed.priceInfo?.priceText

            // The button is enabled only when the item has a print price text and the
            // OPEN_SHOP_URL action reports itself available for this item.
            purchaseButton?.setEnabled(price != null && OoiAction.OPEN_SHOP_URL.isAvailable(context, ooi))
            purchaseButton?.setText(
                if (price != null) {
                    ResourceTextBuilder.Factory
                        .createWithResource(context, R.string.printed_book_price)
                        .withValue(price)
                        .text
                } else {
                    context.getString(R.string.error_price)
                }
            )

            // Print purchases are delegated to the DetailCallback. Nothing happens if setListener
            // was never called.
            purchaseButton?.setOnClickListener { view -> onShopClicked() }
        }
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // This repeats refreshDisplay's precondition so a missing binder call fails before the
        // item is stored.
        if (viewModel == null || fragment == null) {
            throw IllegalStateException("BillingView#provide() not called. Should be called directly after the view is created")
        }

        this.detailed = detailed
        refreshDisplay()
    }

    private fun onShopClicked() {
        listener?.onResult(OoiAction.OPEN_SHOP_URL)
    }

    private fun updatePriceButton(
        ooi: OoiDetailed,
        product: SubscriptionProduct,
        isLiterature: Boolean,
        sku: BillingSku?
    ) {
        val context = context
        // When PurchaseSettings reports purchases inactive, the whole panel is hidden, even if
        // refreshDisplay had just shown it.
        if (!PurchaseSettings.arePurchasesActive(context)) {
            setVisibility(View.GONE)
            return
        }

        setVisibility(View.VISIBLE)

        // A null sku is treated as CURRENTLY_NOT_AVAILABLE, and the price falls back to the
        // premium meta's priceText.
        val availability = sku?.availability() ?: SkuAvailability.CURRENTLY_NOT_AVAILABLE
        val price = sku?.priceText() ?: ooi.meta?.premium?.priceText

        // Pro and Pro Plus show fixed labels whatever the price. Other products format the price,
        // for example "4.99" on a tour goes into unlock_tour_price, and fall back to the unknown
        // text when no price exists.
        val priceText = when {
            product == SubscriptionProduct.SUBSCRIPTION_PRO -> context.getString(
                if (isLiterature) R.string.buyLiterature_pro else R.string.buyTour_pro
            )
            product == SubscriptionProduct.SUBSCRIPTION_PRO_PLUS -> context.getString(
                if (isLiterature) R.string.buyLiterature_proPlus else R.string.buyTour_proPlus
            )
            price == null -> ResourceTextBuilder.Factory
                .createWithResource(context, R.string.unknown)
                .text
            else -> {
                if (isLiterature) {
                    ResourceTextBuilder.Factory
                        .createWithResource(context, R.string.unlock_all_tours_price)
                        .withValue(price)
                        .text
                } else {
                    ResourceTextBuilder.Factory
                        .createWithResource(context, R.string.unlock_tour_price)
                        .withValue(price)
                        .text
                }
            }
        }

        // Across the six cases, only AVAILABLE and USER_NOT_LOGGED_IN enable the button with
        // priceText. A logged-out user is handled at click time by UserAccessGate. Every other
        // case disables the button with an error or not_available text.
        when (availability) {
            SkuAvailability.AVAILABLE -> {
                purchaseButton?.setEnabled(true)
                purchaseButton?.setText(priceText)
            }

            SkuAvailability.CURRENTLY_NOT_AVAILABLE -> {
                purchaseButton?.setText(context.getString(R.string.error_price))
                purchaseButton?.setEnabled(false)
            }

            SkuAvailability.NOT_SUPPORTED -> {
                purchaseButton?.setText(context.getString(R.string.not_available))
                purchaseButton?.setEnabled(false)
            }

            SkuAvailability.USER_NOT_LOGGED_IN -> {
                purchaseButton?.setEnabled(true)
                purchaseButton?.setText(priceText)
            }

            SkuAvailability.BILLING_CLIENT_ERROR -> {
                purchaseButton?.setEnabled(false)
                purchaseButton?.setText(context.getString(R.string.error_price))
            }

            SkuAvailability.ALREADY_OWNS_PRODUCT -> {
                purchaseButton?.setEnabled(false)
                purchaseButton?.setText(context.getString(R.string.error_price))
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun launchPurchase(
        product: SubscriptionProduct,
        skuId: String,
        productInfo: BillingViewModel.PurchaseOption,
        ooi: OoiDetailed
    ) {
        // Returns silently when no fragment is bound or the fragment is no longer attached to an
        // activity.
        val fragment = fragment ?: return
        val activity = fragment.activity ?: return

        // The gate's boolean result decides between continuing the purchase and asking for login.
        UserAccessGate.whenUserPresent(fragment) { result: Boolean ->
            handlePurchaseResult(activity, skuId, productInfo, ooi, product, fragment, result)
        }
    }

    private fun handlePurchaseResult(
        activity: FragmentActivity,
        skuId: String,
        productInfo: BillingViewModel.PurchaseOption,
        ooi: OoiDetailed,
        product: SubscriptionProduct,
        fragment: BaseFragment,
        result: Boolean
    ) {
        if (result) {
            // Pro and Pro Plus open the subscription screen instead of buying directly, and Pro
            // Plus also sets careThereIsNoDoublePurchasing. Any other product is bought through
            // the view model with the item's id and allowRenewal set to false.
            when (product) {
                SubscriptionProduct.SUBSCRIPTION_PRO -> Navigator.showProSubscription(
                    fragment
                )
                SubscriptionProduct.SUBSCRIPTION_PRO_PLUS -> Navigator.showProSubscription(
                    fragment,
                    careThereIsNoDoublePurchasing = true
                )
                else -> {
                    viewModel?.purchase(
                        activity,
                        skuId,
                        productInfo,
                        ooi.id,
                        null,
                        allowRenewal = false
                    )
                }
            }
        } else {
            // When the gate reports false, the login screen is opened through Navigator with the
            // flag true.
            Navigator.requireLogin(fragment, true)
        }
    }
}
