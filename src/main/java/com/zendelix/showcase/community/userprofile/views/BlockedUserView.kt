/*
 * Shows a notice on a user profile when we block the shown user or they block us, and hides itself
 * otherwise. The child views are inflated once at construction, and the view starts hidden outside
 * the layout editor. render then asks the repository's blocking and blockers stores about the
 * given user and picks one of three states. Blocking is checked first, so when both hold, the
 * title-and-explanation variant is the one shown.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.action.ActionHandler
import app.action.ListenableSource
import app.action.SocialProfileAction
import app.duration.ResourceTextBuilder
import app.extensions.fullName
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * An informational view that shows itself when the given user is blocked by us
 * or has blocked us, and displays this information.
 */
class BlockedUserView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs), ListenableSource, View.OnClickListener {

    /**
     * A single handler; addListener replaces any earlier one rather than keeping several.
     */
    private var listener: ActionHandler? = null

    private lateinit var icon: ImageView

    private lateinit var titleBlocked: TextView

    private lateinit var textBlocked: TextView

    init {
        setupViews(context)
    }

    private fun setupViews(context: Context) {
        inflate(context, R.layout.user_profile_blocked_user_view, this)

        icon = findViewById(R.id.icon_blocked)
        titleBlocked = findViewById(R.id.title_blocked)
        textBlocked = findViewById(R.id.text_blocked)

        if (!isInEditMode) {
            // Starting hidden means nothing shows before the first render decides, while the
            // layout editor still shows the view for previewing.
            visibility = View.GONE
        }
    }

    override fun addListener(listener: ActionHandler) {
        this.listener = listener
    }

    override fun onClick(view: View) {
        listener?.onAction(SocialProfileAction.OPEN_SOURCE)
    }

    override fun render(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, data: User?) {
        // A null user counts as neither blocking nor blocked, so it falls through to the hidden
        // branch.
        val blocking = (data != null && RepositoryManager.instance(context).socialBlocking.isBlocking(data))

        val blocker = (data != null && RepositoryManager.instance(context).socialBlockers.isBlocker(data))

        when {
            blocking -> {
                visibility = View.VISIBLE
                titleBlocked.visibility = View.VISIBLE

                val builder = ResourceTextBuilder.Factory.createWithResource(context, R.string.user_blocked_text)

                // Blocking requires non-null data, so the empty-string fallback only satisfies the
                // type.
                titleBlocked.text = builder.withValue(data?.fullName() ?: "").text

                textBlocked.setText(R.string.user_blocked_explanation)
            }
            blocker -> {
                visibility = View.VISIBLE
                // The title is hidden here because it may still be visible from an earlier render
                // in the blocking state.
                titleBlocked.visibility = View.GONE

                textBlocked.setText(R.string.user_they_blocked_us_text)
            }
            else -> {
                visibility = View.GONE
            }
        }
    }
}
