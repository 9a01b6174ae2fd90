/*
 * Shows the user's membership card: badge, title, start date, billing period, next renewal date,
 * status dot, name and avatar, plus an upgrade or renew button and a manage-subscriptions link.
 * onCreate gets the view models, onCreateView binds the views and shows a busy state, and
 * onActivityCreated observes the membership LiveData. Each emission clears the busy state and runs
 * showMembership, which fills the views and picks a button from the subscription flags. The
 * buttons lead to the paywall through startPurchase, to the Play Store subscriptions screen, or to
 * an in-app web view for the cancellation interview.
 */
package app.settings

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.community.MembershipAnswer
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import app.fragments.WebViewFragment
import app.menu.Navigator
import app.support.BillingViewModel
import app.support.PurchaseSettings
import app.support.SubscriptionProduct as SubscriptionTier
import app.shell.ActivityViewModel
import app.viewmodel.MembershipViewModel
import app.viewmodel.UserViewModel2
import app.binding.LayoutHolder
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.duration.ResourceTextBuilder
import app.ui.fragments.ColorUtils
import app.units.format.FormatterFactory
import app.extensions.observeOnce
import app.extensions.getActiveSubscription
import app.extensions.getValidSubscription
import app.extensions.getActiveSubscription
import app.extensions.describeMembership
import app.extensions.isBasic
import app.extensions.isProOrProPlus
import app.extensions.isProPlusUser
import app.extensions.fullName
import app.extensions.findProfileImage
import app.extensions.isAppleStore
import app.extensions.isPurchasedInApp
import app.extensions.getDaysUntilExpiry
import app.extensions.isBrainTree
import app.extensions.isCancelled
import app.extensions.isCancelledBrainTreeOrVoucher
import app.extensions.isExpiringSoon
/**
 * The view fields are set in onCreateView and are nullable, and every use goes through a safe
 * call, so a layout without one of these IDs leaves that part blank instead of crashing.
 */
class MembershipFragment : MapContainerFragment() {

    /**
     * Both are lateinit and assigned in onCreate, which the fragment lifecycle runs before
     * onCreateView and onActivityCreated, so showMembership can use them.
     */
    private lateinit var membershipAnswerViewModel: MembershipViewModel
    private lateinit var billingViewModel: BillingViewModel

    private var membershipCard: ConstraintLayout? = null
    private var badgeImage: ImageView? = null
    private var membershipName: TextView? = null

    private var profileImage: ImageView? = null
    private var membershipSince: TextView? = null
    private var userName: TextView? = null

    private var statusBlob: ImageView? = null
    private var statusText: TextView? = null
    private var billingPeriod: TextView? = null
    private var nextExtension: TextView? = null

    private var manageSubscriptionsButton: TextView? = null
    private var whereToManageText: TextView? = null
    private var renewInfoCard: CardView? = null

    private var loadingState: LoadingStateView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_membership_module, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

        membershipCard = holder.findView(R.id.membership_card)
        badgeImage = holder.findView(R.id.membership_badge)
        membershipName = holder.findView(R.id.membership_name)

        profileImage = holder.findView(R.id.profile_image)
        membershipSince = holder.findView(R.id.membership_since)
        userName = holder.findView(R.id.user_name)

        statusBlob = holder.findView(R.id.membership_status_blob)
        statusText = holder.findView(R.id.membership_status)
        billingPeriod = holder.findView(R.id.billing_period)
        nextExtension = holder.findView(R.id.next_extension)

        manageSubscriptionsButton = holder.findView(R.id.button_manage_subscriptions)
        // This first listener always takes the Play Store path; showMembership replaces it once it
        // knows whether the exit interview applies.
        manageSubscriptionsButton?.setOnClickListener { openSubscriptionManagement(false) }

        whereToManageText = holder.findView(R.id.text_where_to_manage_subscriptions)
        renewInfoCard = holder.findView(R.id.renew_info_card)

        loadingState = holder.findView(R.id.loading_state)
        // Stays BUSY until the first membership emission in onActivityCreated switches it to IDLE.
        loadingState?.setState(LoadingStateView.State.BUSY)

        val view = holder.view
        markInsetsDirty(view)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The membership view model is scoped to this fragment, while the billing one comes from
        // the activity's provider and is shared with other fragments of the same activity.
        membershipAnswerViewModel = ViewModelProvider(this).get(MembershipViewModel::class.java)
        billingViewModel = ViewModelProvider(requireActivity()).get(ActivityViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every emission, even a null one, ends the loading state; showMembership then does
        // nothing for a null answer or a null membership, so the views keep their layout defaults.
        membershipAnswerViewModel.getMembership().observe(lifecycleOwner) { membershipAnswer ->
            loadingState?.setState(LoadingStateView.State.IDLE)
            showMembership(membershipAnswer)
        }
    }

    /**
     * Runs once per emission and fills each view from the membership. It then adds at most one
     * action button per call, sets up the manage button and the where-to-manage hint, and loads
     * the user's name and avatar asynchronously. Calling it again adds another button, because
     * earlier ones are not removed.
     */
    private fun showMembership(membershipAnswer: MembershipAnswer?) {
        membershipAnswer?.getMembership()?.let { membership ->
            badgeImage?.apply {
                // Pro+ is checked before Pro, so a Pro+ member gets the Pro+ badge; any other
                // member has the badge hidden.
                if (membership.isProPlusUser()) {
                    setImageResource(R.drawable.ic_pro_plus_24dp)
                } else if (membership.isProUser()) {
                    setImageResource(R.drawable.ic_pro)
                } else {
                    visibility = View.GONE
                }
                setColorFilter(ContextCompat.getColor(context, R.color.pro_blue_mid))
            }

            membershipName?.text = membership.title

            val dateFormatter = FormatterFactory.createWithUnits(requireContext()).createDateFormatter()

            // The start date appears only for Pro users whose active subscription has a createdAt
            // value; it is the startingFrom label, a space, then the formatted date.
            if (membership.isProUser()) {
                membership.getActiveSubscription(requireContext())?.createdAt?.let {
                    membershipSince?.text = "${getString(R.string.startingFrom)} ${dateFormatter.parseDateWithZone(it).formatDefault()}"
                }
            }

            billingPeriod?.text = membership.describeMembership(requireContext())

            // If there is no active subscription or it has no nextBillingDate, the next-extension
            // view keeps its layout text.
            membership.getActiveSubscription(requireContext())?.nextBillingDate?.let {
                nextExtension?.text = dateFormatter.parseDateWithZone(it).formatDefault()
            }

            updateMembershipStatus(membership)

            // The user is read only once per call; a null user leaves the name and the avatar
            // untouched. The avatar uses the default profile image as placeholder and on error,
            // and is cropped to a circle.
            UserViewModel2.getUserFromFragment(this).observeOnce(lifecycleOwner) { user ->
                if (user != null) {
                    userName?.text = user.fullName()

                    profileImage?.let {
                        OAGlide.with(this).load(OAImage.builder(user.findProfileImage()?.id).smallSquare().build())
                            .priority(Priority.LOW).placeholder(R.drawable.user_profile_image_default)
                            .error(R.drawable.user_profile_image_default).circleCrop().into(it)
                    }
                }
            }

            // The same valid subscription drives the button choice, the renew info card and the
            // where-to-manage text below.
            val validSubscription = membership.getValidSubscription(requireContext())

            // Pro+ members without an active subscription get no action button
            if (!membership.isProPlusUser() || membership.getActiveSubscription(requireContext()) != null) {
                // A second gate: Pro or Pro+ members with a business level above zero get no
                // button. For example, a Pro member with business level 2 is skipped, while a
                // Basic member with business level 2 still passes, because the first operand is
                // true.
                if (!membership.isProOrProPlus || membership.getBusinessLevel() <= 0) {
                    // Only the first matching branch runs, so the order matters. A cancelled
                    // in-app Pro subscription hits the renew branch and never the Pro+ upgrade
                    // branch; if no branch matches, no button is added.
                    when {
                        // Basic members get a Pro upgrade. The PRO product's SKU details are read
                        // once, and the label depends on whether the SKU is purchasable, but both
                        // labels open the paywall. If the product lookup returns null, no button
                        // appears.
                        membership.isBasic -> SubscriptionTier.find(
                            SubscriptionTier.PRO.productId
                        )?.let { subscriptionProduct ->
                            billingViewModel.getSkuDetails(
                                subscriptionProduct.skuFor(requireContext()),
                                subscriptionProduct.getDisplayTitle(requireContext()),
                                null
                            ).observeOnce(lifecycleOwner) { sku ->
                                if (sku?.isPurchasable() == true) {
                                    addButton(R.style.AppTheme_Base_GroupBButton, R.string.payments_upgradePro) {
                                        startPurchase()
                                    }
                                } else {
                                    addButton(R.style.AppTheme_Base_GroupBButton, R.string.alert_upgrade_headline) {
                                        startPurchase()
                                    }
                                }
                            }
                        }

                        // A cancelled subscription bought in the app is renewed through the Play
                        // Store page of its paid content id, not through the paywall.
                        validSubscription?.isPurchasedInApp(requireContext()) == true && validSubscription.isCancelled ->
                            addButton(
                                R.style.AppTheme_Base_BlueGrayButton,
                                R.string.cancelled_subscription_panel_renew_button_android
                            ) {
                                openProductDetails(validSubscription.getPayedContentId())
                            }

                        validSubscription?.isPurchasedInApp(requireContext()) == true && membership.isProUser() ->
                            addButton(
                                R.style.AppTheme_Base_BlueGrayButton,
                                R.string.payments_upgradeProPlus
                            ) {
                                startPurchase()
                            }

                        // A value above -1 means zero or more days remain. The button is greyed
                        // out unless the subscription is expiring soon: with 30 days left and not
                        // yet expiring soon, it shows but is disabled. allowPurchaseOwnedProduct
                        // lets the paywall offer the product the user already owns.
                        validSubscription?.isCancelledBrainTreeOrVoucher == true
                            && validSubscription.getDaysUntilExpiry(requireContext()) > -1 -> {
                            addButton(
                                R.style.AppTheme_Base_BlueGrayButton,
                                R.string.cancelled_subscription_panel_renew_button_android,
                                !validSubscription.isExpiringSoon(requireContext())
                            ) {
                                startPurchase(allowPurchaseOwnedProduct = true)
                            }
                        }
                    }
                }
            }

            // The renew info card only changes from its layout state to visible when more than 7
            // days remain: 8 days shows it, 7 does not, and nothing here hides it again.
            if (validSubscription?.isCancelledBrainTreeOrVoucher == true && validSubscription.getDaysUntilExpiry(
                    requireContext()
                ) > 7
            ) {
                renewInfoCard?.visibility = View.VISIBLE
            }

            manageSubscriptionsButton?.apply {
                // The exit interview is offered only to Pro or Pro+ members whose active
                // subscription was bought in the app; this flag sets both the click target and the
                // label.
                val cancelInterviewAllowed =
                    membership.isProOrProPlus && membership.getActiveSubscription(requireContext())?.isPurchasedInApp(requireContext()) == true
                setOnClickListener {
                    openSubscriptionManagement(cancelInterviewAllowed)
                }
                if (cancelInterviewAllowed) {
                    text = getString(R.string.cancel_subscription_exit_interview)
                } else {
                    text = getString(R.string.alert_quit_sub_title_android)
                }
            }

            whereToManageText?.apply {
                // An Apple store subscription that is not cancelled gets the generic text. A
                // BrainTree one that is not cancelled, has at least one day left and has a buy
                // place name gets the web text with that name filled in. Every other case hides
                // the view.
                if (validSubscription?.isAppleStore == true && validSubscription.isCancelled == false) {

                    visibility = View.VISIBLE
                    text = getString(R.string.alert_quit_sub_text)
                } else if (validSubscription?.isBrainTree == true && validSubscription.isCancelled == false && validSubscription.getDaysUntilExpiry(
                        requireContext()
                    ) > 0
                    && validSubscription.getBuyPlaceDisplayName() != null
                ) {
                    visibility = View.VISIBLE
                    text = ResourceTextBuilder.createWithResource(
                        requireContext(), R.string.alert_quit_sub_text_web
                    )
                        .withValue(validSubscription.getBuyPlaceDisplayName()).getText()
                } else {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * With the default false, the paywall is opened without permission to sell a product the user
     * already owns.
     */
    fun startPurchase(allowPurchaseOwnedProduct: Boolean = false) {
        Navigator.showPaywall(this, allowPurchaseOwnedProduct = allowPurchaseOwnedProduct)
    }

    /**
     * The web view interview needs both the flag and a network connection; offline, it falls back
     * to the Play Store subscription list with no product id. If WebViewFragment.create returns
     * null, nothing opens. On the Play Store path, navigation back is handled before the external
     * activity starts.
     */
    fun openSubscriptionManagement(cancelInterviewAllowed: Boolean) {
        if (cancelInterviewAllowed && ConnectivityHelper.isNetworkAvailable(requireContext())) {
            val webViewFragment = WebViewFragment.create(oaxClient)
            webViewFragment?.let { delegate.openFragmentWithTransitions(it, null) }
        } else {
            val intent = IntentFactory.createPlayStoreSubscriptionsIntent(requireContext(), null)
            handleNavigationBack()
            startActivity(intent)
        }
    }

    /**
     * Same as the Play Store path of openSubscriptionManagement, but the intent points at the
     * given product id.
     */
    fun openProductDetails(productId: String) {
        val intent = IntentFactory.createPlayStoreSubscriptionsIntent(requireContext(), productId)
        handleNavigationBack()
        startActivity(intent)
    }

    /**
     * Three cases, checked in order: a business level above zero always shows a fixed hex colour
     * and the active text, even for non-Pro members; otherwise non-Pro members get a second fixed
     * hex colour and the no-subscription text; Pro members get the colour and text supplied by the
     * membership. Each case passes oa_gray_97 to colorFromHex along with the hex string.
     */
    private fun updateMembershipStatus(membership: Membership) {
        if (membership.getBusinessLevel() > 0) {
            statusBlob?.let {
                it.setColorFilter(
                    ColorUtils.colorFromHex(
                        "#8a9903", ContextCompat.getColor(
                            it.context, R.color.oa_gray_97
                        )
                    )
                )
            }
            statusText?.text = getString(R.string.payments_active_state)
        } else if (!membership.isProUser()) {
            statusBlob?.let {
                it.setColorFilter(
                    ColorUtils.colorFromHex(
                        "#979797", ContextCompat.getColor(
                            it.context, R.color.oa_gray_97
                        )
                    )
                )
            }
            statusText?.text = getString(R.string.payments_noActiveSubscription)
        } else {
            statusBlob?.let {
                it.setColorFilter(
                    ColorUtils.colorFromHex(
                        membership.getStatusColor(), ContextCompat.getColor(
                            it.context, R.color.oa_gray_97
                        )
                    )
                )
            }
            statusText?.text = membership.getStatusText()
        }
    }

    /**
     * Adds a themed button to the bottom of the membership card. When pro account upgrades are
     * switched off in PurchaseSettings it returns at once, so every branch in showMembership then
     * shows no button.
     */
    private fun addButton(
        @StyleRes buttonTheme: Int,
        @StringRes buttonString: Int,
        grayOut: Boolean = false,
        clickListener: View.OnClickListener
    ) {
        if (!PurchaseSettings.isProAccountUpgradesActive(requireContext())) {
            return
        }

        // ContextThemeWrapper applies the given style to the new StandardButton; grayOut true
        // turns into a disabled button.
        val button = StandardButton(ContextThemeWrapper(context, buttonTheme), null)
        button.text = getString(buttonString)
        button.isEnabled = !grayOut
        button.setOnClickListener(clickListener)
        button.visibility = View.VISIBLE
        // ConstraintSet.clone rejects children without IDs, so the generated id must be set before
        // the button joins the card.
        button.id = View.generateViewId()
        membershipCard?.let { membershipCard ->
            membershipCard.addView(
                button,
                ViewGroup.LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.button_max_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            // The button is added before the clone, so the cloned set already contains it. Start
            // and end constraints to the card centre it horizontally, its top sits below
            // nextExtension when that view exists, and its bottom is pinned to the card, with 24dp
            // above and 16dp below.
            val constraints = ConstraintSet()
            constraints.clone(membershipCard)

            constraints.connect(button.id, ConstraintSet.START, membershipCard.id, ConstraintSet.START)
            constraints.connect(button.id, ConstraintSet.END, membershipCard.id, ConstraintSet.END)
            nextExtension?.let {
                constraints.connect(button.id, ConstraintSet.TOP, it.id, ConstraintSet.BOTTOM)
            }
            constraints.connect(button.id, ConstraintSet.BOTTOM, membershipCard.id, ConstraintSet.BOTTOM)

            constraints.setMargin(
                button.id, ConstraintSet.TOP, DimensionUtils.dpToPixelSize(requireContext(), 24f)
            )

            constraints.setMargin(
                button.id, ConstraintSet.BOTTOM, DimensionUtils.dpToPixelSize(requireContext(), 16f)
            )

            constraints.applyTo(membershipCard)
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): MembershipFragment {
            val fragment = MembershipFragment()
            val args = Bundle()
            args.putInt("module_title_id", (R.string.community_myPayments))
            fragment.arguments = args
            return fragment
        }
    }
}
