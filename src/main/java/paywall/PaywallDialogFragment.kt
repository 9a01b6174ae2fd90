/*
 * Shows a full-screen bottom sheet where the user chooses between the pro and pro+ subscriptions
 * or a comparison page, and starts a purchase, an upgrade or a login from there. onCreate copies
 * the launch arguments into fields and obtains the screen's own view model plus an activity-scoped
 * billing model. onCreateView builds three tabs with a content pager and a footer pager, and the
 * two pagers are kept on the same page through the tabs. The paywall observed in onActivityCreated
 * is passed to bindPaywall, which fetches the billing SKUs in a coroutine, fills both pagers and
 * selects the first tab. A purchase tap in the footer goes through requestSubscription and
 * handleSubscriptionResult, which choose between a login prompt, a new purchase, an upgrade and an
 * explanation dialog, with tab position 0 meaning pro, 1 pro+ and 2 the comparison.
 */
package paywall

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.access.UserAccessGate
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.duration.ResourceTextBuilder
import app.menu.Navigator
import app.shell.ActivityViewModel
import app.support.BillingViewModel
import app.support.SubscriptionProduct
import app.support.SubscriptionProduct.SUBSCRIPTION_PRO
import app.support.SubscriptionProduct.SUBSCRIPTION_PRO_PLUS
import app.support.SubscriptionProduct2
import app.viewmodel.PaywallViewModel
import app.window.WindowInsetsHelper
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.paywall.Paywall
import com.zendelix.sdk.objects.paywall.PaywallProduct
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.AnalyticsEvents
import com.zendelix.showcase.FreeTrialBannerManager
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.HeightWrapViewPager
import com.zendelix.showcase.framework.views.LoadingStateView
import dialog.AlertDialogFragment
import dialog.AppBottomSheetFragment
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import app.extensions.canExecuteTransaction
import app.extensions.isProPlusUser

/**
 * The Fragment representing the dialog where the user can purchase memberships.
 */
class PaywallDialogFragment : AppBottomSheetFragment(), AlertDialogFragment.ButtonListener {
    /**
     * Index of the tab last selected through the tab listener. It is restored from saved state in
     * onCreateView, reapplied in onResume and written back in onSaveInstanceState.
     */
    private var selectedTabIndex: Int? = null

    /**
     * Ordered list of purchasable subscriptions in pro then pro+.
     */
    private var skus: Array<BillingViewModel.BillingSku>? = null
    /**
     * Launch options copied from the arguments in onCreate. allowPurchaseOwnedProduct lets a user
     * buy the product they already own instead of going down the upgrade path, and
     * showProPlusPaywall makes bindPaywall open on the pro+ tab.
     */
    private var onAppStartup = false
    private var allowPurchaseOwnedProduct = false
    private var showProPlusPaywall = false

    /**
     * View references found in onCreateView; all of them are nullable, so every use goes through a
     * safe call.
     */
    private var toolbar: MaterialToolbar? = null
    private var appBar: AppBarLayout? = null
    private var waitingStateLayout: LinearLayout? = null
    private var progressView: LoadingStateView? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var bottomSheetView: LinearLayout? = null
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null
    /**
     * Adapter of the main pager, which bindPaywall fills through updateContent once the pro
     * features arrive.
     */
    private var pagerAdapter: PaywallPagerAdapter2? = null

    /**
     * Footer pager with its own adapter, which reports purchase taps; the tab listener keeps it on
     * the same page as the main pager.
     */
    private var footerViewPager: HeightWrapViewPager? = null
    private var footerAdapter: PaywallPagerAdapter? = null

    /**
     * Both are set in onCreate, so they are ready before any view or observer callback uses them.
     */
    private lateinit var viewModel: PaywallViewModel
    private lateinit var billingViewModel: BillingViewModel

    /**
     * Uses a full-screen transparent dialog style; onResume and updateHeaderColor then manage the
     * status bar colour.
     */
    override fun getTheme(): Int {
        return R.style.AppTheme_Dialog_FullscreenTransparent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The paywall model is scoped to this fragment. The billing model comes from the activity,
        // so the same instance outlives this dialog and is shared with other screens of that
        // activity.
        viewModel = ViewModelProvider(this).get(PaywallViewModel::class.java)
        billingViewModel = ViewModelProvider(requireActivity()).get(ActivityViewModel::class.java)

        // A comma-separated argument such as "a,b" becomes the list [a, b]; with no argument the
        // filters stay null.
        viewModel.filters = arguments?.getString(ARGUMENT_OFFER_IDS)?.split(",")
        onAppStartup = arguments?.getBoolean(ARGUMENT_ON_APP_STARTUP) ?: false
        allowPurchaseOwnedProduct = arguments?.getBoolean(ARGUMENT_ALLOW_PURCHASE_OWNED_PRODUCT) ?: false
        showProPlusPaywall = arguments?.getBoolean(ARGUMENT_SHOW_PRO_PLUS_PAYWALL) ?: false
    }

    @Suppress("DEPRECATION")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_paywall, container, false)

        toolbar = view.findViewById(R.id.toolbar)
        ViewLayoutUtils.setupToolbar(this, toolbar)
        toolbar?.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
        toolbar?.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar?.setTitleCentered(true)

        appBar = view.findViewById(R.id.app_bar)
        appBar?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_27))

        waitingStateLayout = view.findViewById(R.id.waiting_state)
        progressView = view.findViewById(R.id.progressView)
        // The reload button shown in the error state puts the busy spinner back and asks the model
        // to fetch again; the observer in onActivityCreated then receives the new result.
        progressView?.setOnReloadClickListener {
            setLoading(true)
            viewModel.refresh()
        }

        coordinatorLayout = view.findViewById(R.id.coordinatorlayout)
        bottomSheetView = view.findViewById(R.id.bottomSheetView)

        tabLayout = view.findViewById(R.id.tab_layout)
        // Falls back to tab 0 on a fresh start; this key matches the one written in
        // onSaveInstanceState.
        selectedTabIndex = savedInstanceState?.getInt("current_tab_index") ?: 0
        // Tab order must match getSubscriptionForPosition and getSubscriptionName: 0 is pro, 1 is
        // pro+, 2 is compare. Adding the first tab to an empty TabLayout selects it, before any
        // selection listener exists.
        tabLayout?.run {
            addTab(newTab().setText(R.string.landingpage_pro_box2_title).setTag("pro_fragment"))
            addTab(newTab().setText(R.string.proPlus).setTag("pro_plus_fragment"))
            addTab(newTab().setText(R.string.landingpage_pro_compare).setTag("compare_fragment"))
        }

        viewPager = view.findViewById(R.id.view_pager)
        viewPager?.apply {
            // A limit of 2 on either side of any page keeps all three pages alive, so swiping does
            // not recreate their fragments.
            offscreenPageLimit = 2
            pagerAdapter = PaywallPagerAdapter2(childFragmentManager)
            adapter = pagerAdapter
        }

        // Swiping the main pager only selects the matching tab. The tab listener added in
        // bindPaywall then moves the footer pager and recolours the screen, so before bindPaywall
        // runs, only the tab follows the swipe.
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

            override fun onPageSelected(selectedPagerPosition: Int) {
                val tab = tabLayout?.getTabAt(selectedPagerPosition) // may be null for zero-tab pagers
                tab?.select()
            }

            override fun onPageScrollStateChanged(arg0: Int) {}
        })

        footerViewPager = view.findViewById(R.id.footer_view_pager)
        footerViewPager?.run {
            offscreenPageLimit = 2
            // Both adapters use childFragmentManager, so their page fragments belong to this
            // dialog.
            footerAdapter = PaywallPagerAdapter(childFragmentManager).apply {
                // A tap on a footer purchase button passes the product id and the optional offer
                // to requestSubscription.
                setPurchaseClickListener(object : PaywallPagerAdapter.PurchaseClickListener {
                    override fun onPurchase(subscriptionId: String, offerId: String?) {
                        requestSubscription(subscriptionId, offerId)
                    }
                })
            }
            adapter = footerAdapter
        }

        // Make the footer view pager size is similar to the pager contents.
        footerViewPager?.measureHeight(true, true)

        // Mirrors the main pager's listener, so once bindPaywall has attached the tab listener,
        // swiping the footer also moves the main pager.
        footerViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(selectedPagerPosition: Int) {
                val tab = tabLayout?.getTabAt(selectedPagerPosition) // may be null for zero-tab pagers
                tab?.select()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Any footer relayout, such as a height change from measureHeight, recalculates the main
        // pager's bottom margin.
        footerViewPager?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            // update bottom margin of viewPager
            updateBottomMargin()
        }

        // The busy state lasts until bindPaywall has built the SKU list, or until the not-found
        // branch switches it to the error state.
        setLoading(true)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The model delivers a pair of user and paywall; a null pair or a null paywall takes the
        // not-found branch.
        viewModel.getPaywall().observe(safeViewLifecycleOwner) {
            val user = it?.first
            val paywall = it?.second
            // When the user has no pro+ membership, both connectivity cases put the progress view
            // into its error state, whose reload button retries the fetch.
            if (paywall == null) {
                // Paywall not found. Maybe it's because we're in proPlus: check for that
                UserAccessGate.whenMembershipPresentOther(this) { hasProPlus ->
                    if (hasProPlus) {
                        // The delegate is read before dismiss(), so the alert is shown by the
                        // delegate rather than by this fragment, which is being removed.
                        val fragment = baseActivity?.parentDelegate
                        dismiss()
                        fragment?.showDialog(
                            AlertDialogFragment.newBuilder()
                                .setMessage(getString(R.string.membership_alreadyProPlus))
                                .setPositiveButton(getString(R.string.ok))
                                .build(),
                            null
                        )
                    } else {
                        // Show network error
                        if (ConnectivityHelper.isNetworkAvailable(context)) {
                            // We don't know what the error was, so show the generic loading error
                            progressView?.state = LoadingStateView.State.ERRONEOUS
                        } else {
                            // Network unavailable
                            progressView?.state = LoadingStateView.State.ERRONEOUS
                        }
                    }
                }
            } else {
                bindPaywall(user, paywall)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Undoes the window changes made in onResume: when the dialog's view goes away, it
        // restores the app's status bar colour and the transparent system bars.
        activity?.window?.let {
            ViewLayoutUtils.setStatusBarColor(it, requireContext())
            WindowInsetsHelper.setSystemBarsTransparent(it, true)
        }
    }

    override fun onPause() {
        super.onPause()

        // Release the orientation lock.
        activity?.run {
            // The portrait lock is only applied, and so only released, where split screen is not
            // supported.
            if (!ViewLayoutUtils.isSplitScreenSupported(this)) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Lock to portrait while the paywall is shown.
        activity?.run {
            // Portrait is locked only when split screen is unsupported. onPause releases it, so
            // the lock lasts while this dialog is resumed.
            if (!ViewLayoutUtils.isSplitScreenSupported(this)) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
            window?.run {
                // Makes the system bars opaque and the status bar transparent. updateHeaderColor
                // then paints the status bar for each tab, and onDestroyView reverts both changes.
                WindowInsetsHelper.setSystemBarsTransparent(this, false)
                statusBarColor = Color.TRANSPARENT
            }
        }

        // Reselects the saved tab. Once bindPaywall has attached its listener, this reapplies the
        // pager positions, colours and badge for that tab.
        selectedTabIndex?.let { tabLayout?.getTabAt(it)?.select() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("current_tab_index", selectedTabIndex ?: 0)
        super.onSaveInstanceState(outState)
    }

    /**
     * Sets the waiting screen display on or off.
     *
     * @param enable Whether or not to enable the waiting screen.
     */
    private fun setLoading(enable: Boolean) {
        // Switches between the waiting layout with the BUSY state and a hidden layout with IDLE.
        // Only the not-found branch in onActivityCreated sets ERRONEOUS.
        waitingStateLayout?.visibility = if (enable) View.VISIBLE else View.GONE
        progressView?.state = if (enable) LoadingStateView.State.BUSY else LoadingStateView.State.IDLE
    }

    /**
     * Binds the [Paywall] data to the views. Called from the application's UI thread.
     */
    private fun bindPaywall(user: User?, paywall: Paywall) {
        // If the fragment is not attached to an activity we can ignore the command
        if (!canExecuteTransaction()) {
            return
        }

        // An invalid paywall is ignored, and the waiting screen stays in its busy state.
        if (!paywall.isValid) {
            return
        }

        Analytics2.trackPaywallView()

        toolbar?.title = paywall.title

        // Pro first, then pro+, so buildSkuArray returns the SKUs in tab order.
        val paywallProducts = listOf(paywall.pro, paywall.proPlus)

        // Drives the screen from the chosen tab: it moves both pagers, recolours the header,
        // bottom sheet and background, records selectedTabIndex and may show an offer badge.
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // A reselect, including select() on the tab that is already selected, runs the same
            // updates.
            override fun onTabReselected(tab: TabLayout.Tab) {
                onTabSelected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Removing the badge on unselect means only the selected tab can carry an offer
                // badge.
                tab.removeBadge()
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager?.currentItem = tab.position
                footerViewPager?.currentItem = tab.position
                setBottomSheetBackground(tab.position)
                updateHeaderColor(tab.position)
                setCoordinatorBackground(tab.position)

                selectedTabIndex = tab.position

                if (tab.position < 2) { // the compare tab has no product
                    // The badge chain stops at any missing link. The tab's product gives its SKU
                    // string, the matching billing SKU gives its offer name, the paywall offer
                    // with that name gives the tag, and the paywall product for the same
                    // subscription must be purchasable. While skus is still null, no badge is
                    // shown.
                    getSubscriptionForPosition(tab.position)?.let { subscriptionProduct ->
                        skus
                            ?.firstOrNull { it.sku == subscriptionProduct.getSku(requireContext()) }
                            ?.let { bestSku ->
                            paywall.offers?.find { it.name == bestSku.offerName }?.tag?.let { offerTag ->
                                paywallProducts.find {
                                    SubscriptionProduct2.find(it.subscriptionInfo.id) == getSubscriptionForPosition(tab.position)
                                }?.let { paywallProduct ->
                                    // Show the offer tag as a badge if the product can be purchased
                                    if (paywallProduct.userCanPurchase()) {
                                        val badge = tab.orCreateBadge
                                        badge.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.paywall_sale_badge_indicator))
                                        badge.setText(offerTag)
                                        badge.setHorizontalOffset(DimensionUtils.dpToPixelSize(requireContext(), -6f))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })

        // Get the prices for the skus from the paywall data.

        safeViewLifecycleOwner.lifecycleScope.launch {
            // When the model is enabled, the SKU lookup is limited to the paywall's offer names;
            // otherwise null leaves it unfiltered.
            val offerIds = if (viewModel.isEnabled) {
                paywall.offers.map { it.name }
            } else {
                null
            }

            // Suspends until the SKU details of every product have arrived. skus is assigned
            // before the tab selection below, so the badge lookup can find it.
            skus = buildSkuArray(paywallProducts, offerIds)

            setLoading(false)

            skus?.let { skus ->
                footerAdapter?.updateData(paywall, skus.toMutableList())

                // Keeps only SKUs whose offer name belongs to this paywall. For example, with
                // offers a and b, a SKU on offer c is left out of the main pager.
                val paywallSkus = skus.filter { sku -> paywall.offers.any { it.name == sku.offerName } }
                // The highlighted SKU only gates the free-trial banner and is not passed on.
                val bestSku = skus.firstOrNull { it.isHighlighted }

                // The free-trial path needs a highlighted SKU, a banner in the paywall and the
                // helper enabled. It waits for the banner result before it observes the pro
                // features, and passes whether a free trial applies, treating null as false.
                if (bestSku != null && paywall.freeTrialBanner != null && FreeTrialBannerManager.helper.isEnabled(requireContext())) {
                    val freeTrialBannerManager = FreeTrialBannerManager.helper.getInstance(requireContext())
                    freeTrialBannerManager.loadFreeTrialBanner { isFreeTrial ->
                        isFreeTrial?.let { AnalyticsEvents.trackShownState(it) }
                        viewModel.getProFeatures().observe(safeViewLifecycleOwner) {
                            pagerAdapter?.updateContent(it.orEmpty(), paywall, paywallSkus, isFreeTrial ?: false)
                        }
                    }
                } else {
                    viewModel.getProFeatures().observe(safeViewLifecycleOwner) {
                        pagerAdapter?.updateContent(it.orEmpty(), paywall, paywallSkus, false)
                    }
                }

                // Select the pro plus tab for pro users or when requested, else the pro tab
                if (showProPlusPaywall || user?.membership?.isProUser == true) {
                    // Selecting here runs the tab listener, or its reselect path when tab 0 is
                    // already selected, so colours and pager positions are set for the first time.
                    tabLayout?.getTabAt(1)?.select()
                } else {
                    tabLayout?.getTabAt(0)?.select()
                }
            }
        }
    }

    /**
     * @return The billing SKUs of the given paywall products, optionally restricted to the given offers.
     */
    private suspend fun buildSkuArray(
        paywallProducts: List<PaywallProduct>,
        offerIds: List<String>?
    ): Array<BillingViewModel.BillingSku> {
        // Products without a matching SubscriptionProduct2 contribute no flow and so no SKU. Every
        // other product yields one LiveData of SKU details, turned into a flow, in the order of
        // paywallProducts.
        val skuFlows = paywallProducts.flatMap { productWrapper ->
            SubscriptionProduct2
                .find(productWrapper.subscriptionInfo.id)
                ?.let { subscription ->
                    listOf(
                        billingViewModel.getSkuDetails(
                            subscription.getSku(requireContext()),
                            subscription.getSkuGroup(requireContext()),
                            offerIds?.joinToString(",")
                        ).asFlow()
                    )
                }
                ?: emptyList()
        }.toTypedArray()

        // combine emits only after every flow has emitted at least once, and first() takes that
        // first complete array. Null entries are then dropped, so the result can be shorter than
        // the product list.
        val results = combine(*skuFlows) { it }

        return results.first().filterNotNull().toTypedArray()
    }

    /**
     * Pro and pro+ get fixed header and status bar colours; the compare tab gets a transparent
     * header with no elevation and the blue status bar colour.
     */
    private fun updateHeaderColor(position: Int) {
        when (getSubscriptionName(position)) {
            "SUBSCRIPTION_PRO" -> appBar?.setBackgroundColor(Color.parseColor("#648594"))
            "SUBSCRIPTION_PRO_PLUS" -> appBar?.setBackgroundColor(Color.parseColor("#344d57"))
            else -> {
                appBar?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_transparent))
                appBar?.elevation = 0f
            }
        }

        if (getSubscriptionName(position) == "SUBSCRIPTION_PRO") {
            activity?.window?.statusBarColor = Color.parseColor("#648594")
        } else if (getSubscriptionName(position) == "SUBSCRIPTION_PRO_PLUS") {
            activity?.window?.statusBarColor = Color.parseColor("#344d57")
        } else {
            activity?.window?.statusBarColor = ContextCompat.getColor(requireContext(), R.color.paywall_pro_blue)
        }
    }

    private fun purchaseProduct(subscriptionProduct: SubscriptionProduct, offerId: String?) {
        // Returns without buying or dismissing when the product has no SubscriptionProduct2 or the
        // fragment is detached; otherwise the billing model starts the purchase and the dialog
        // closes.
        val subscription = subscriptionProduct.toSubscriptionProduct2() ?: return
        (activity ?: return).run {
            // allowPurchaseOwnedProduct is passed on, so the billing model can accept a product
            // the user already owns.
            billingViewModel.purchase(
                this,
                subscriptionProduct.getSku(this),
                subscriptionProduct.getSkuGroup(this),
                subscription.id,
                offerId,
                allowPurchaseOwnedProduct
            )
        }

        dismiss()
    }

    /**
     * Picks the first pro or pro+ subscription that is active or cancelled. If it was bought
     * through Google Play in this app, matched by the project id, the billing model switches from
     * the from-SKU to the to-SKU and the dialog closes. Otherwise a dialog names the store it was
     * bought in, and any found subscription ends at the return.
     */
    private fun upgradeSubscription(
        user: User,
        subscriptionProductTo: SubscriptionProduct,
        subscriptionProductFrom: SubscriptionProduct,
        offerId: String?
    ) {
            // The ?: return statements inside these inline lets leave the whole method, so a
            // missing product or activity also skips the error dialog at the end.
            user.membership?.let { membership ->
                membership.subscriptions?.find {
                    (it.payedContentId == SubscriptionProduct2.PRO_PLUS.id || it.payedContentId == SubscriptionProduct2.PRO.id)
                        && (it.status == Subscription.Status.ACTIVE || it.status == Subscription.Status.CANCELLED)
                }?.let { subscription ->
                    if (subscription.platform == Subscription.Platform.GOOGLE_PLAY_BILLING
                        && subscription.buyPlace == resources.getString(R.string.app__project_id)
                    ) {
                        // Let google handle the upgrade process.
                        val subscriptionProduct = subscriptionProductTo.toSubscriptionProduct2() ?: return
                        (activity ?: return).run {
                            billingViewModel.upgrade(
                                this,
                                subscriptionProductTo.getSku(this),
                                subscriptionProductFrom.getSku(this),
                                subscriptionProductTo.getSkuGroup(this),
                                subscriptionProduct.id,
                                offerId
                            )
                        }
                        dismiss()
                    } else {
                        // The subscription was bought elsewhere: explain where it can be upgraded.
                        when {
                            // The three branches differ only in the message text: Google Play
                            // elsewhere, the App Store, or any other platform such as web. Each
                            // message is filled with the store's display name.
                            subscription.platform == Subscription.Platform.GOOGLE_PLAY_BILLING -> {
                                val cantUpgradeDialog = AlertDialogFragment.newBuilder()
                                    .setTitle(getString(R.string.paywall_upgrade_unavailable))
                                    .setMessage(
                                        ResourceTextBuilder.createWithResource(
                                            requireContext(),
                                            R.string.alert_upgrade_sub_text_android
                                        )
                                            .withValue(subscription.buyPlaceDisplayName)
                                            .getText()
                                    )
                                    .setPositiveButton(getString(R.string.ok))
                                    .build()
                                // These alerts use the class name as their tag, so onButtonClick
                                // ignores them.
                                showOnce(cantUpgradeDialog, AlertDialogFragment::class.java.name)
                            }
                            subscription.platform == Subscription.Platform.APPLE_STORE -> {
                                val cantUpgradeDialog = AlertDialogFragment.newBuilder()
                                    .setTitle(getString(R.string.paywall_upgrade_unavailable))
                                    .setMessage(
                                        ResourceTextBuilder.createWithResource(
                                            requireContext(),
                                            R.string.alert_upgrade_sub_text_ios
                                        )
                                            .withValue(subscription.buyPlaceDisplayName)
                                            .getText()
                                    )
                                    .setPositiveButton(getString(R.string.ok))
                                    .build()
                                showOnce(cantUpgradeDialog, AlertDialogFragment::class.java.name)
                            }
                            else -> {
                                val cantUpgradeDialog = AlertDialogFragment.newBuilder()
                                    .setTitle(getString(R.string.paywall_upgrade_unavailable))
                                    .setMessage(
                                        ResourceTextBuilder.createWithResource(
                                            requireContext(),
                                            R.string.alert_upgrade_sub_text_web
                                        )
                                            .withValue(subscription.buyPlaceDisplayName)
                                            .getText()
                                    )
                                    .setPositiveButton(getString(R.string.ok))
                                    .build()
                                showOnce(cantUpgradeDialog, AlertDialogFragment::class.java.name)
                            }
                        }
                    }
                    return
                }
            }

        // error message: no active subscription was found.
        val errorDialog = AlertDialogFragment.newBuilder()
            .setMessage("Error upgrading: your account doesn't seem to have an active subscription")
            .setPositiveButton(getString(R.string.ok))
            .build()
        // Reached when the user has no membership, or no active or cancelled pro or pro+
        // subscription.
        showOnce(errorDialog, AlertDialogFragment::class.java.name)
    }

    private fun requestSubscription(subscriptionId: String, offerId: String?) {
        // The purchase decision waits for the current user from UserAccessGate; a null user leads
        // to the login prompt.
        UserAccessGate.observeUserOther(this) { user ->
            handleSubscriptionResult(user, subscriptionId, offerId)
        }
    }

    private fun handleSubscriptionResult(user: User?, subscriptionId: String, offerId: String?) {
        // An unknown product id, or a product that is not available here, ends the request without
        // any message.
        val targetSubscriptionProduct = SubscriptionProduct2.find(subscriptionId) ?: return

        // We need this to proceed
        if (!targetSubscriptionProduct.isAvailable(requireContext())) {
            return
        }

        // Purchases require a logged-in user.
        if (user == null) {
            showLoginPrompt(targetSubscriptionProduct == SUBSCRIPTION_PRO_PLUS)
            return
        }

        // Buying pro+ subscription
        if (targetSubscriptionProduct == SUBSCRIPTION_PRO_PLUS) {
            // For pro+, an owner rebuys only when allowed, and otherwise goes through the upgrade
            // path with the same product on both sides. A pro-only user upgrades from pro, and
            // anyone else, including a user with no membership, buys pro+.
            when {
                user.membership?.let { it.isProPlusUser() } == true -> {
                    if (allowPurchaseOwnedProduct) {
                        purchaseProduct(SUBSCRIPTION_PRO_PLUS, offerId)
                    } else {
                        upgradeSubscription(user, SUBSCRIPTION_PRO_PLUS, SUBSCRIPTION_PRO_PLUS, offerId)
                    }
                }
                user.membership?.isProUser == true && user.membership?.let { !it.isProPlusUser() } == true -> {
                    upgradeSubscription(user, SUBSCRIPTION_PRO_PLUS, SUBSCRIPTION_PRO, offerId)
                }
                else -> {
                    purchaseProduct(SUBSCRIPTION_PRO_PLUS, offerId)
                }
            }
        } else if (targetSubscriptionProduct == SUBSCRIPTION_PRO) {
            // For pro, a pro-only owner rebuys or takes the same-product upgrade path, a pro+ user
            // is switched from pro+ to pro through upgradeSubscription, and anyone else buys pro.
            // A user flagged as both pro and pro+ counts as pro+ in both branches.
            when {
                user.membership?.isProUser == true && user.membership?.let { !it.isProPlusUser() } == true -> {
                    if (allowPurchaseOwnedProduct) {
                        purchaseProduct(SUBSCRIPTION_PRO, offerId)
                    } else {
                        upgradeSubscription(user, SUBSCRIPTION_PRO, SUBSCRIPTION_PRO, offerId)
                    }
                }
                user.membership?.let { it.isProPlusUser() } == true -> {
                    upgradeSubscription(user, SUBSCRIPTION_PRO, SUBSCRIPTION_PRO_PLUS, offerId)
                }
                else -> { // user has neither pro nor pro plus.
                    purchaseProduct(SUBSCRIPTION_PRO, offerId)
                }
            }
        }
    }

    // Ask the user to signup before making any purchases.
    private fun showLoginPrompt(subscriptionProplus: Boolean) {
        // Both prompts share the ASK_TO_LOGIN_DIALOG tag, which onButtonClick uses to open the
        // login screen on OK.
        if (subscriptionProplus) {
            showOnce(
                AlertDialogFragment.newBuilder()
                    .setTitle(getString(R.string.purchase_proMemberPlus_none))
                    .setMessage(getString(R.string.alert_login_pro_plus_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .build(),
                ASK_TO_LOGIN_DIALOG
            )
        } else {
            showOnce(
                AlertDialogFragment.newBuilder()
                    .setTitle(getString(R.string.purchase_proMember_none))
                    .setMessage(getString(R.string.alert_login_pro_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .build(),
                ASK_TO_LOGIN_DIALOG
            )
        }
    }

    /**
     * Only the login prompt is handled here: it is dismissed on any button, and the positive
     * button opens login. Dialogs with other tags are left alone.
     */
    override fun onButtonClick(dialogFragment: AlertDialogFragment, buttonId: Int) {
        val tag = dialogFragment.tag
        if (ASK_TO_LOGIN_DIALOG == tag) {
            dialogFragment.dismiss()
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                Navigator.openLogin(this, false)
            }
        }
    }

    private fun setBottomSheetBackground(position: Int) {
        val bottomSheet: View = bottomSheetView ?: return
        // Tabs 0 and 1 use the pro and pro+ gradients; any other position uses the comparison
        // panel.
        if (getSubscriptionName(position) == "SUBSCRIPTION_PRO") {
            bottomSheet.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_pro_gradient)
        } else if (getSubscriptionName(position) == "SUBSCRIPTION_PRO_PLUS") {
            bottomSheet.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_pro_plus_gradient)
        } else {
            bottomSheet.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_compare_panel)
        }
    }

    private fun setCoordinatorBackground(position: Int) {
        // Only the compare tab, position 2, gets the blue background; both product tabs use gray.
        val color = if (position == 2) R.color.paywall_proplus_blue else R.color.oa_gray_27
        coordinatorLayout?.setBackgroundColor(ContextCompat.getColor(requireContext(), color))
    }

    private fun updateBottomMargin() {
        // The view pager's bottom margin follows the measured height of the bottomSheetView,
        // measured once it has been laid out
        val bottomSheetView = bottomSheetView
        val pagerAdapter = pagerAdapter

        if (bottomSheetView == null || pagerAdapter == null) {
            return
        }

        // A view that is not laid out yet, or has a pending layout, has no reliable
        // measuredHeight, so the update waits for its next layout.
        if (!bottomSheetView.isLaidOut || bottomSheetView.isLayoutRequested) {
            // bottomSheetView is not laid out yet, wait until it is
            bottomSheetView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // Removes itself first, so the margin is set once per call and not on every
                    // later layout.
                    v.removeOnLayoutChangeListener(this)
                    // update the margin for the pager
                    val layoutParams = viewPager?.layoutParams as MarginLayoutParams
                    // The cast above requires the pager's parent to supply margin layout params.
                    // Reassigning the params makes the pager lay out again with the new margin.
                    layoutParams.bottomMargin = v.measuredHeight
                    viewPager?.layoutParams = layoutParams
                }
            })
        } else {
            // bottomSheetView has a valid layout, use it to update the bottom margin immediately
            val layoutParams = viewPager?.layoutParams as MarginLayoutParams
            layoutParams.bottomMargin = bottomSheetView.measuredHeight
            viewPager?.layoutParams = layoutParams
        }
    }

    companion object {
        private const val ARGUMENT_OFFER_IDS = "offer_ids"
        private const val ARGUMENT_ON_APP_STARTUP = "on_app_startup"
        private const val ARGUMENT_ALLOW_PURCHASE_OWNED_PRODUCT = "allow_purchase_owned_product"
        private const val ARGUMENT_SHOW_PRO_PLUS_PAYWALL = "show_pro_plus_paywall"
        private const val ASK_TO_LOGIN_DIALOG = "ask_to_login_dialog"

        /**
         * Packs the options into arguments, so they survive recreation and onCreate can read them;
         * offerIds is a comma-separated string that onCreate splits.
         */
        @JvmStatic
        fun newInstance(
            offerIds: String? = null,
            onAppStartup: Boolean = false,
            allowPurchaseOwnedProduct: Boolean = false,
            showProPlusPaywall: Boolean = false
        ) = PaywallDialogFragment().apply {
            arguments = Bundle().apply {
                // This class does not read these three flags; it reads only the four ARGUMENT_
                // keys below.
                putBoolean("start_expanded", true)
                putBoolean("full_width", true)
                putBoolean("lock_bottom_sheet", true)
                putString(ARGUMENT_OFFER_IDS, offerIds)
                putBoolean(ARGUMENT_ON_APP_STARTUP, onAppStartup)
                putBoolean(ARGUMENT_ALLOW_PURCHASE_OWNED_PRODUCT, allowPurchaseOwnedProduct)
                putBoolean(ARGUMENT_SHOW_PRO_PLUS_PAYWALL, showProPlusPaywall)
            }
        }

        /**
         * Maps tab positions to products. The compare tab and any other position give null, which
         * means no badge in the tab listener.
         */
        fun getSubscriptionForPosition(position: Int): SubscriptionProduct? = when (position) {
            0 -> SUBSCRIPTION_PRO
            1 -> SUBSCRIPTION_PRO_PLUS
            else -> null
        }

        /**
         * Returns the names compared in the three colour methods; any other position falls through
         * to the compare styling.
         */
        fun getSubscriptionName(position: Int) = when (position) {
            0 -> "SUBSCRIPTION_PRO"
            1 -> "SUBSCRIPTION_PRO_PLUS"
            else -> "compare"
        }
    }
}
