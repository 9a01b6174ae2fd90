/*
 * Shows an upgrade banner that offers Pro to users who are not Pro, and Pro Plus to Pro users. It
 * stays hidden unless bindUser's conditions pass. A tap on the banner or its button runs
 * openProLanding, which records an analytics event and then asks the listener for
 * OPEN_PRO_LANDING. Which event is recorded, both on tap and as an impression when the banner is
 * shown, depends on the exact class of the listener set through setActionListener.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.fragments.MyPageFragment
import app.maplayers.MapLayersFragment
import app.mypage2.ActionListener
import app.mypage2.MyPageAction
import app.mypage2.MyPageSection
import app.access.UserAccessGate
import app.support.PurchaseSettings
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.views.StandardButton
import androidx.appcompat.content.res.AppCompatResources
import app.extensions.isProPlusUser

class ProMembershipUpgradeView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), MyPageSection {
    private var proImage: ImageView? = null
    private var advantageText: TextView? = null
    private var upgradeButton: StandardButton? = null

    private var listener: ActionListener? = null

    init {
        // Button wiring happens here, once per view. The click on the whole banner is attached
        // later in bindUser.
        initView(context)
    }

    private fun initView(context: Context) {
        inflate(context, R.layout.view_my_page_pro_membership_upgrade, this)

        proImage = findViewById(R.id.pro_image)
        advantageText = findViewById(R.id.advantage_view)

        upgradeButton = findViewById<StandardButton>(R.id.button_upgrade)?.also {
            it.setOnClickListener { view -> openProLanding() }
        }

        // Stays hidden until bindUser decides that an offer applies.
        setVisibility(View.GONE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, forced dark mode is turned off for this view so the banner
            // keeps the colors set in its layout.
            setForceDarkAllowed(false)
        }
    }

    /**
     * Tracking compares exact classes, so a subclass of either fragment, any other listener, or no
     * listener sends no event. The action is still forwarded whenever a listener exists.
     */
    fun openProLanding() {
        // Tracking
        if (listener?.javaClass == MapLayersFragment::class.java) {
            Analytics2.track(Analytics2.ShowcaseTrackingEvent.MAP_LAYER_BANNER)
        } else if (listener?.javaClass == MyPageFragment::class.java) {
            Analytics2.track(Analytics2.ShowcaseTrackingEvent.MY_PAGE)
        }

        listener?.onAction(MyPageAction.OPEN_PRO_LANDING)
    }

    override fun bindForYouAnswer(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        forYouAnswer: ForYouAnswer?
    ) {
        // nop
    }

    override fun bindUser(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // All four conditions must hold: upgrades are active, the boolean resource is false, a
        // user is present, and UserAccessGate does not count the user as a Pro member. Otherwise
        // the banner is hidden.
        if (PurchaseSettings.isProAccountUpgradesActive(context)
            && !context.resources.getBoolean(R.bool.dms__enabled)
            && user != null && !UserAccessGate.isProMember(user)
        ) {
            // This is set before the tier check, so it is also attached in the Pro Plus case,
            // where the view is hidden and cannot be tapped.
            setOnClickListener { view -> openProLanding() }

            // Pro Plus members have nothing left to upgrade to, so the banner is hidden.
            if (user.membership?.isProPlusUser() == true) {
                setVisibility(View.GONE)

            } else if (user.membership?.isProUser() == true) {
                proImage?.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_proplus200))
                advantageText?.setText(R.string.pro_plus_advantage_message)
                setVisibility(View.VISIBLE)
                upgradeButton?.let {
                    it.setText(R.string.button_label_moreinfo)
                }

                // An impression is recorded on every bind that shows this offer, so repeated binds
                // record repeated impressions.
                if (listener?.javaClass == MapLayersFragment::class.java) {
                    Analytics2.trackImpression(Analytics2.ShowcaseTrackingEvent.MAP_LAYER_BANNER)
                } else if (listener?.javaClass == MyPageFragment::class.java) {
                    Analytics2.trackImpression(Analytics2.ShowcaseTrackingEvent.MY_PAGE)
                }
            } else {
                proImage?.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_pro200))
                advantageText?.setText(R.string.teaser_pro_title)
                setVisibility(View.VISIBLE)
                upgradeButton?.let {
                    it.setText(R.string.button_label_moreinfo)
                }

                if (listener?.javaClass == MapLayersFragment::class.java) {
                    Analytics2.trackImpression(Analytics2.ShowcaseTrackingEvent.MAP_LAYER_BANNER)
                } else if (listener?.javaClass == MyPageFragment::class.java) {
                    Analytics2.trackImpression(Analytics2.ShowcaseTrackingEvent.MY_PAGE)
                }
            }
        } else {
            setVisibility(View.GONE)
        }
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }
}
