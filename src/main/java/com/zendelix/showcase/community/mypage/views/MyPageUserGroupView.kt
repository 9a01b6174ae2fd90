/*
 * Shows which logon organization the signed-in user is acting for, with its title and logo, and
 * lets the user tap to open the group picker. The view starts hidden, and each bindUser call
 * decides again whether it is visible. Taps go to the ActionListener given through
 * setActionListener, which is read at tap time, so it may be set before or after binding.
 * getSharedElements exposes the group image for shared-element transitions, and setEnabled dims
 * the whole section and blocks taps.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.util.Pair
import app.mypage2.ActionListener
import app.mypage2.MyPageAction
import app.mypage2.MyPageSection
import app.units.format.FormatterFactory
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import transitions.ImageUrls
import collections.CollectionUtils2
import app.extensions.findLogonOrganization
import androidx.core.view.ViewCompat

class MyPageUserGroupView : LinearLayout, MyPageSection, ImageUrls.SharedElementProvider {
    /**
     * Nullable because findViewById returns null when the layout has no view with that id; the
     * binding code reaches these views only through safe calls.
     */
    private var groupImage: ImageView? = null
    private var chooseText: TextView? = null
    private var groupText: TextView? = null

    private var listener: ActionListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.view_my_page_user_group, this)
        groupImage = findViewById(R.id.image_user_group)
        chooseText = findViewById(R.id.text_choose_user_group)
        groupText = findViewById(R.id.text_user_group)
        // Stays hidden until bindUser finds an organization list to show.
        setVisibility(View.GONE)
    }

    /**
     * Returns one pair of the group image and its transition name, or an empty list when the image
     * has no transition name, so callers never get a pair with a null name.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        return groupImage!!.let { groupImage ->
            ViewCompat.getTransitionName(groupImage)?.let {
                CollectionUtils.wrap(
                    Pair<View, String>(
                        groupImage, it
                    )
                )
            }
        } ?: CollectionUtils2.empty()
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
        // The section is shown only when the boolean resource is true, a user is present and the
        // user has at least one logon organization; a null or empty list hides it.
        if (resources.getBoolean(R.bool.dms__enabled) && user != null && !user.logonOrgs
                .isNullOrEmpty()
        ) {
            setVisibility(View.VISIBLE)
            chooseText?.let {
                it.text = resources.getString(R.string.usergroup_change)
            }

            // The active organization is resolved from the string stored under the
            // active-logon-organization sync setting; when this gives null, the label says the
            // group is not defined.
            val activeOrg: LogonOrganization? = user.findLogonOrganization(
                RepositoryManager.instance(context)
                    .get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION)
            )

            // The placeholder is set before branching, so a logo from an earlier bind never stays
            // on screen when no organization is found or it has no logoId; Glide replaces it once
            // the logo loads.
            groupImage?.setImageResource(R.drawable.ic_image_snippet_fg_48dp)
            if (activeOrg == null) {
                groupText?.let {
                    it.text = resources.getString(R.string.usergroup_not_defined)
                }
            } else {
                groupText?.let {
                    it.text = activeOrg.title
                }
                groupImage?.let {
                    val logoId: String? = activeOrg.logoId

                    if (it != null && logoId != null) {
                        glideRequests
                            .load(OAImage.builder(logoId).alpha(true).icon().build())
                            .priority(Priority.LOW)
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(it)
                    }
                }
            }

            // Taps are ignored while the view is disabled, which matches the half-transparent look
            // set in setEnabled.
            setOnClickListener { view ->
                if (isEnabled) {
                    listener?.onAction(MyPageAction.OPEN_USER_GROUPS)
                }
            }
        } else {
            setVisibility(View.GONE)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        setAlpha(if (enabled) 1f else .5f)
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }
}
