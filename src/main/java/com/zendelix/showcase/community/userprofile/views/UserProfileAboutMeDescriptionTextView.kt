/*
 * Fills the inherited description text with a user's about-me text, and hides itself when that
 * text is absent or either side has blocked the other. render checks blocking first, so a blocked
 * profile stays hidden whatever its about-me text is.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.action.Renderer
import app.units.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.content.DescriptionTextView

/**
 * A display field displaying the About Me section of the given user.
 * Behaves like the standard [DescriptionTextView].
 *
 * This view always expects a [User] object.
 */
class UserProfileAboutMeDescriptionTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : DescriptionTextView(context, attrs), Renderer {

    override fun render(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, data: User?) {
        val blocking = (data != null && RepositoryManager.instance(context).socialBlocking.isBlocking(data))

        val blocker = (data != null && RepositoryManager.instance(context).socialBlockers.isBlocker(data))

        // Returning early leaves any text from an earlier render in place, but hidden along with
        // the view.
        if (blocking || blocker) {
            visibility = View.GONE
            return
        }

        // A null user, texts or aboutMe all lead to null and hide the view, while an empty string
        // still shows it.
        val aboutMe = data?.texts?.aboutMe

        when {
            aboutMe != null -> {
                visibility = View.VISIBLE

                setText(aboutMe)
            }
            else -> {
                visibility = View.GONE
            }
        }
    }
}
