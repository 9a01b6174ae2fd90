/*
 * Shows an activity card with two fixed buttons, recently viewed and contributions, for a
 * signed-in user. bindUser hides the card for a null user. Otherwise it shows the card and adds
 * the buttons on the first bind only, so later binds just change visibility. Each tap logs an
 * analytics event and passes a MyPageAction to the listener held from setActionListener.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet

import app.display.DimensionUtils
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


class MyActivityAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) :
    CardSection(context, attrs),
    MyPageSection {
    /**
     * Read at tap time, so setting it after the buttons are built still takes effect.
     */
    private var listener: ActionListener? = null

    init {
        // Hidden until bindUser receives a non-null user.
        visibility = GONE

        header.text = context.getString(R.string.community_myActivity)
    }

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
        if (user == null) {
            visibility = GONE
            return
        }
        visibility = VISIBLE

        // The buttons never change, so once added they are kept across binds, including after a
        // null user has hidden the card.
        if (additionalButtonsView.childCount > 0) return

        with(additionalButtonsView) {
            addButtonResWithIndent(R.string.basket_recently_viewed, R.drawable.ic_clock_24dp)
                .setOnClickListener {
                    Analytics2.logButtonClick("recently_viewed")
                    listener?.onAction(MyPageAction.OPEN_RECENTLY_VIEWED)
                }
            addButtonResWithIndent(R.string.contributions, R.drawable.ic_comment_24dp)
                .setOnClickListener {
                    Analytics2.logButtonClick("contributions")
                    listener?.onAction(MyPageAction.OPEN_COMMENTS)
                }

            // Called after both adds, so it sees the final set of buttons.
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
