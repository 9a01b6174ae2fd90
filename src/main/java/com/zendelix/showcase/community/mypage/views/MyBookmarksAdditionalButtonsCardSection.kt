/*
 * Shows a collections card with my map, collections and, when a for-you answer exists, a for-you
 * button. bindUser and bindForYouAnswer each store their value and call buildButtons, which clears
 * and rebuilds every button, so the card reflects the latest user and answer together. Entry
 * counts are added only after the sync status reports a completed sync. Unlike the other sections,
 * this card is shown even when there is no user.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet

import app.extensions.setEntryCount
import app.extensions.withUnsyncedCounts
import app.display.DimensionUtils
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


class MyBookmarksAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) :
    CardSection(context, attrs),
    MyPageSection {

    private var listener: ActionListener? = null
    /**
     * Kept so that a later bindForYouAnswer rebuilds with the last bound user.
     */
    private var user: User? = null
    /**
     * Kept so that a later bindUser still adds the for-you button.
     */
    private var forYouAnswer: ForYouAnswer? = null

    init {
        visibility = GONE

        header.text = context.getString(R.string.community_myCollections)
    }

    override fun bindForYouAnswer(
        oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, forYouAnswer: ForYouAnswer?
    ) {
        this.forYouAnswer = forYouAnswer
        buildButtons(user)
    }

    fun buildButtons(user: User?) {

        // Shown for any user, including null.
        visibility = VISIBLE

        // Clearing first prevents duplicate buttons, because each call from either bind method
        // rebuilds the whole set.
        if (additionalButtonsView.childCount > 0) {
            additionalButtonsView.removeAllViews()
        }

        val repositoryManager = RepositoryManager.instance(context)
        // A null live-data value or a missing timestamp both count as not synced, so no count
        // badges are set.
        val isSyncDone = repositoryManager.syncManager.syncStatusLiveData.value?.lastCompleteSyncTimestamp != null

        with(additionalButtonsView) {

            val myMap = addButtonResWithIndent(R.string.myMap, R.drawable.ic_my_map_24dp)
            myMap.setOnClickListener {
                Analytics2.logButtonClick("my_map")
                listener?.onAction(MyPageAction.OPEN_BASKET_MY_MAP)
            }
            if (isSyncDone) {
                // The count arrives later and is set on the button that was already added.
                repositoryManager.myMap.getCountRequest().async { myMap.setEntryCount(it) }
            }

            val collections = addButtonResWithIndent(R.string.collections, R.drawable.ic_bookmark_24dp)
            collections.setOnClickListener {
                Analytics2.logButtonClick("collections")
                // A signed-out user is sent to the recommended collections instead of their own.
                listener?.onAction(
                    if (user != null) MyPageAction.OPEN_BASKETS
                    else MyPageAction.OPEN_BASKET_RECOMMENDED
                )
            }
            if (isSyncDone && user != null) {
                // This count is set at once from the user object, unlike the asynchronous my-map
                // count.
                collections.setEntryCount(user.withUnsyncedCounts(collections.context).listsCount)
            }

            // Reads the stored field, so this button follows the last bindForYouAnswer even when
            // the rebuild comes from bindUser.
            if (forYouAnswer != null) {
                addButtonResWithIndent(
                    R.string.community_foryou,
                    2131231752
                ).setOnClickListener {
                    Analytics2.logButtonClick("forYou")
                    listener?.onAction(MyPageAction.OPEN_FOR_YOU)
                }
            }

            updateDividers(
                R.color.oa_gray_divider,
                R.color.oa_white,
                DimensionUtils.dpToPixelSize(context, 16f)
            )
        }
    }

    override fun bindUser(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        this.user = user
        buildButtons(user)
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }
}
