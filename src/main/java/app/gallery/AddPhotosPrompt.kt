/*
 * Builds a free-tier paywall section from the photos permission prompt resources: a header image,
 * a title, three bullets and a "let's go" label.
 */
package app.gallery

import com.zendelix.gozo.R
import fragment.PaywallSection
import fragment.PaywallSection.Config
import fragment.PaywallSection.Details
import fragment.PaywallSection.Tier
import kotlin.jvm.JvmStatic

/**
 * The last three constructor slots are left empty with two nulls and an empty list, so only the
 * header and the details are filled in.
 */
class AddPhotosPrompt : PaywallSection(
    Config(
        Tier.FREE,
        R.drawable.add_photos_header,
        Details(
            R.string.photos_permission_prompt_title,
            listOf(
                R.string.photos_permission_prompt_bullet_one,
                R.string.photos_permission_prompt_bullet_two,
                R.string.photos_permission_prompt_bullet_three
            ),
            R.string.letsgo
        ),
        null,
        null,
        emptyList()
    )
) {

    companion object {
        @JvmStatic
        fun create(): AddPhotosPrompt = AddPhotosPrompt()
    }
}
