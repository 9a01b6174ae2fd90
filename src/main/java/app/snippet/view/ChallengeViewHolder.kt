/*
 * Binds a challenge snippet to a card. It loads the first profile badge's image into the logo, or
 * clears the logo and falls back to a default badge background. It sets the title from a goal
 * template when one exists, otherwise from the plain title, and adds a sponsored dot label after
 * the title when a sponsor value is non-empty. applySnippet runs the base binding first, then
 * replaces the description with the category title for any snippet whose type is not CHALLENGE.
 */
package app.snippet.view

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.challenge.ui.ChallengeTextFormatter
import app.gallery2.SnippetActionListener
import app.ui.fragments.TextViewHelper
import com.bumptech.glide.Priority
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

internal class ChallengeViewHolder(
        contentView: ConstraintLayout
) : BaseSnippetCard(contentView) {

    /**
     * Nullable because findViewById returns null when the layout lacks the id, so every use goes
     * through a safe call.
     */
    private val logoImage: ImageView? = contentView.findViewById(R.id.logo_image)
    private val descriptionText: TextView? = contentView.findViewById(R.id.description)

    /**
     * Readable from outside but written only through onUpdate.
     */
    var listener: SnippetActionListener? = null
        private set

    override fun onUpdate(listener: SnippetActionListener?) {
        this.listener = listener
    }

    override fun handle(snippet: ChallengeSnippet) {
        val challengeTextFormatter = ChallengeTextFormatter(context)
        // Only the first badge counts; a null or empty list leaves badge null, which leads to the
        // default-badge branch below.
        val badge = snippet.profileBadges?.firstOrNull()
        val imageId = badge?.primaryImage?.id
        if (imageId != null) {
            logoImage?.let {
                // The same default badge serves as placeholder while loading and as the error
                // image when the load fails.
                OAGlide.with(context).load(OAImage.builder(imageId).build())
                        .placeholder(R.drawable.ic_badge_default)
                        .error(R.drawable.ic_badge_default)
                        .circleCrop()
                        .priority(Priority.LOW)
                        .into(it)
            }
        } else {
            logoImage?.let {
                // Clears the view's request and image so a reused card shows only the default
                // background set next.
                OAGlide.with(context).clear(it)
                it.setImageDrawable(null)
            }
            logoImage?.setBackgroundResource(R.drawable.ic_badge_default)
        }

        if (snippet.templateTitle != null) {
            // The !! re-reads a property of another object after the null check, because Kotlin
            // does not smart-cast it.
            val title = snippet.templateTitle!!
            titleView.text = challengeTextFormatter.fillGoalTemplate(title, snippet.goal)
        } else {
            titleView.text = snippet.title
        }

        snippet.sponsoredBy?.let {
            if (it.isNotEmpty()) {
                val sponsoredName = context.getString(R.string.sponsored)
                // The label is added to titleView after its text is set above, so the title must
                // be written first.
                TextViewHelper.addDotLabel(
                        context, titleView, sponsoredName,
                        ContextCompat.getColor(context, R.color.oa_premium_gold),
                        ContextCompat.getColor(context, R.color.oa_gray_27)
                )
            }
        }

        // Falls back to an empty string so a reused card does not keep the previous teaser.
        descriptionText?.text = snippet.teaserText ?: ""

    }

    override fun applySnippet(snippet: OoiSnippet) {
        super.applySnippet(snippet)
        // Challenge snippets keep the teaser that handle wrote; every other type shows its
        // category title, or nothing when there is no category.
        if (snippet.type != OoiType.CHALLENGE) {
            descriptionText?.text = snippet.category?.title ?: ""
        }
    }

}
