/*
 * Shows an account card with buttons for payments, purchases, pro benefits and support once a user
 * is bound, and hides it otherwise. bindUser sets visibility, then asks the purchases repository
 * for a count asynchronously. The callback runs populateButtons, which reads the pro-upgrade
 * setting and adds buttons into additionalButtonsView. Most buttons pass a MyPageAction to the
 * listener from setActionListener, but support opens the URL with a view intent instead.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.Toast

import app.display.DimensionUtils
import app.support.PurchaseSettings
import app.units.format.FormatterFactory

import app.mypage2.MyPageSection
import app.mypage2.ActionListener
import bf.MyPageAction

import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics2



import java.net.URI
import java.net.URISyntaxException

class MyAccountAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) :
    CardSection(context, attrs), MyPageSection {
    /**
     * Read inside the click lambdas at tap time, so it can be set before or after the buttons
     * exist; while null, taps only log analytics.
     */
    private var listener: ActionListener? = null

    init {
        // Starts hidden so nothing shows until bindUser receives a non-null user.
        visibility = GONE

        header.text = context.getString(R.string.community_myAccount)
    }

    /**
     * The account card ignores the for-you answer; only bindUser drives its content.
     */
    override fun bindForYouAnswer(
        oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, forYouAnswer: ForYouAnswer?
    ) {
    }

    override fun bindUser(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // A null user hides the card but keeps any buttons already added, so a later bind with a
        // user just shows them again.
        if (user == null) {
            visibility = GONE
            return
        }
        visibility = VISIBLE

        // Buttons are built once; later binds with a user only show the card again, so purchase
        // count or pro state changes are not picked up.
        if (additionalButtonsView.childCount > 0) return

        // Until this callback runs, the card is visible with its header but no buttons.
        RepositoryManager.instance(context).purchases.getCountRequest().async {
            populateButtons(
                it
            )
        }
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }

    private fun populateButtons(purchaseCount: Int?) {
        // Checked again because two bindUser calls before the first count returns each send a
        // request; without this check the second callback would append a duplicate set of buttons.
        if (additionalButtonsView.childCount > 0) return

        val hasProAccess = PurchaseSettings.isProAccountUpgradesActive(context)
        // A null count is treated like zero, so no purchases button is added.
        val hasPurchases = purchaseCount != null && purchaseCount > 0
        with(additionalButtonsView) {
            // The order of the adds sets the on-screen order; for example, pro access with a count
            // of 0 gives payments, then pro benefits, then support if its URL is usable.
            if (hasProAccess) {
                addButtonResWithIndent(
                    R.string.community_myPayments,
                    R.drawable.ic_business_card_24dp
                ).setOnClickListener {
                    Analytics2.logButtonClick("payments")
                    listener?.onAction(MyPageAction.OPEN_MEMBERSHIP_PAGE)
                }
            }

            if (hasPurchases) {
                addButtonResWithIndent(R.string.community_purchases, R.drawable.ic_shopping_cart_24dp)
                    .setOnClickListener {
                        Analytics2.logButtonClick("purchases")
                        listener?.onAction(MyPageAction.OPEN_PURCHASES)
                    }
            }

            if (hasProAccess) {
                addButtonResWithIndent(R.string.pro_benefits, R.drawable.ic_pro_checked_24dp)
                    .setOnClickListener {
                        Analytics2.logButtonClick("benefits")
                        listener?.onAction(MyPageAction.OPEN_PRO_BENEFITS)
                    }
            }

            // A lookup by name returns 0 when this build has no such string, and then no support
            // button is added.
            val supportUrlRes = context.resources.getIdentifier("support__general_url", "string", context.packageName)
            if (supportUrlRes != 0) {
                // An empty URL string also skips the support button.
                if (resources.getString(supportUrlRes).isNotEmpty()) {
                    val supportUrl = resources.getString(supportUrlRes)
                    try {
                        // Built only to check the syntax; a URISyntaxException skips the button,
                        // so a malformed URL never produces a button.
                        URI(supportUrl)
                        addButtonResWithIndent(
                            R.string.pro_support_title,
                            R.drawable.ic_question_mark_alt_24dp
                        ).setOnClickListener {
                            Analytics2.logButtonClick("support")
                            try {
                                // Opens the URL in whatever app handles ACTION_VIEW, without going
                                // through the listener.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(supportUrl)
                                    )
                                )
                            } catch (e: ActivityNotFoundException) {
                                // Shown when no app can handle the URL, instead of letting the
                                // exception escape the click handler.
                                Toast.makeText(context, R.string.unknown, Toast.LENGTH_LONG)
                                    .show()
                            }
                        }
                    } catch (e: URISyntaxException) {
                        // Do nothing
                    }
                }
            }

            // Runs after the last add, so it sees the final set of buttons.
            updateDividers(
                R.color.oa_gray_divider,
                R.color.oa_white,
                DimensionUtils.dpToPixelSize(context, 16f)
            )
        }
    }
}
