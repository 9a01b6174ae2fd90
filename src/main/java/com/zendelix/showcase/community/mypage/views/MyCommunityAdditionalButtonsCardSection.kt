/*
 * Shows a community card whose buttons depend on a feature flag and on sign-in state. Challenges
 * appears when the resource flag is on, social groups always, team activities only for a user, and
 * pro benefits only for a signed-out user in the main app package with pro upgrades active.
 * bindUser shows the card for any user, including null, and rebuilds the buttons on every call, so
 * a change in sign-in state is reflected. A tap passes a MyPageAction to the listener from
 * setActionListener.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet

import app.display.DimensionUtils
import app.support.PurchaseSettings
import app.units.format.FormatterFactory

import app.mypage2.MyPageSection
import app.mypage2.ActionListener
import bf.MyPageAction

import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics2


class MyCommunityAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) :
    CardSection(context, attrs),
    MyPageSection {

    private var listener: ActionListener? = null

    init {
        // Hidden until the first bindUser, which always shows it.
        visibility = GONE

        header.text = context.getString(R.string.community_myCommunity)
    }

    /**
     * The community card ignores the for-you answer.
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
        visibility = VISIBLE

        // Rebuilt on every bind; for example, signing in removes pro benefits and adds team
        // activities.
        if (additionalButtonsView.childCount > 0) {
            additionalButtonsView.removeAllViews()
        }

        with(additionalButtonsView) {
            // The flag comes from a boolean resource; when it is false, no challenges button is
            // added.
            if (context.resources.getBoolean(R.bool.challenges__enabled)) {
                addButtonResWithIndent(R.string.challenges, R.drawable.ic_challenges_24dp)
                    .setOnClickListener {
                        Analytics2.logButtonClick("challenges")
                        // The lambda captures the user from this bind, which matches the last
                        // bound user because every bind rebuilds the buttons.
                        listener?.onAction(
                            if (user != null) MyPageAction.OPEN_CHALLENGES
                            else MyPageAction.OPEN_ALL_CHALLENGES
                        )
                    }
            }

            addButtonResWithIndent(
                R.string.community_socialGroups,
                R.drawable.ic_social_groups_24dp
            ).setOnClickListener {
                Analytics2.logButtonClick("groups")
                listener?.onAction(MyPageAction.OPEN_SOCIAL_GROUPS)
            }

            if (user != null) {
                addButtonResWithIndent(
                    R.string.community_teamActivities,
                    R.drawable.ic_teamactivity_24dp
                ).setOnClickListener {
                    Analytics2.logButtonClick("joint_trips")
                    listener?.onAction(MyPageAction.OPEN_TEAM_ACTIVITIES)
                }
            }

            // All three must hold: no user, pro upgrades active, and the running package equal to
            // oa_app_package_name; a build with a different package never shows this button, even
            // when signed out.
            if (user == null && PurchaseSettings.isProAccountUpgradesActive(context) && context.getString(
                    R.string.oa_app_package_name
                ) == context.packageName
            ) {
                addButtonResWithIndent(
                    R.string.pro_benefits,
                    R.drawable.ic_pro_checked_24dp
                ).setOnClickListener {
                    Analytics2.logButtonClick("benefits")
                    listener?.onAction(MyPageAction.OPEN_PRO_BENEFITS)
                }
            }

            // Called after the last add, so it sees the final set of buttons.
            updateDividers(
                R.color.oa_gray_divider,
                R.color.oa_white,
                DimensionUtils.dpToPixelSize(context, 16f)
            )
        }
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }
}
