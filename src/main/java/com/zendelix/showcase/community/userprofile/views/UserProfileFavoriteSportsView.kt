/*
 * Shows a user's favored sports as a cloud of coloured chips, each with an icon loaded
 * asynchronously. The view starts hidden outside the layout editor, and render decides its
 * visibility. It stays hidden for a null profile, a blocked or blocking user, or an empty sport
 * list. Otherwise the cloud is rebuilt from scratch. A handler passed to addListener is stored,
 * but nothing in this class dispatches to it.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.action.ActionHandler
import app.action.ListenableSource
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.ui.fragments.ColorUtils
import app.units.format.FormatterFactory
import com.bumptech.glide.Priority
import com.zendelix.framework.views.TagCloudView
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.ChipView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class UserProfileFavoriteSportsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ListenableSource {
    private var listener: ActionHandler? = null

    lateinit var tagCloudView: TagCloudView

    init {
        initViews()
    }

    private fun initViews() {
        View.inflate(context, R.layout.user_profile_favorite_sports_view, this)
        orientation = VERTICAL

        tagCloudView = findViewById(R.id.user_profile_favorites_sports_view_tag_cloud)

        // Hidden until render finds sports to show. In the layout editor it stays visible for
        // previewing.
        if (!isInEditMode) {
            visibility = GONE
        }
    }

    override fun addListener(listener: ActionHandler) {
        this.listener = listener
    }

    override fun render(oaSdk: OAX,
                                      glideRequests: GlideRequests,
                                      formatterFactory: FormatterFactory,
                                      userProfile: User?) {

        // This returns before the chips are cleared, so chips from an earlier render remain in the
        // cloud, hidden along with the whole view.
        if ((userProfile != null && RepositoryManager.instance(context).socialBlocking.isBlocking(userProfile)) || (userProfile != null && RepositoryManager.instance(context).socialBlockers.isBlocker(userProfile))) {
            visibility = GONE

            return
        }

        // Cleared on every other render, so repeated calls replace the chips instead of appending
        // to them.
        tagCloudView.removeAllViews()

        val favoredSports = userProfile?.favoredSports

        if (!favoredSports.isNullOrEmpty()) {
            visibility = VISIBLE

            for (category in favoredSports!!) {
                val chip = ChipView(context)
                val title = category.title
                chip.setText(title)
                chip.setTextColorRes(R.color.oa_white)
                // The accent colour is handed to parseColor as the fallback for the category's
                // icon colour, which may be null here.
                chip.setColor(ColorUtils.parseColor(category.icon?.color, ContextCompat.getColor(chip.context, R.color.colorAccent)))
                // Without an icon id the chip keeps only its text. Otherwise the icon is requested
                // at low priority and arrives later through ChipIconTarget.
                category.icon?.id?.let {
                    glideRequests.load(OAImage.builder(it)
                        .build())
                        .priority(Priority.LOW)
                        .into(ChipIconTarget(chip))
                }

                tagCloudView.addView(chip)
            }
        } else {
            visibility = GONE
        }
    }

    /**
     * Glide target that hands the loaded drawable to the chip as its icon, sized at 24 dp
     * converted to pixels for the display density. A failed load only uses the base class's
     * failure handling, so this target never sets an icon.
     */
    class ChipIconTarget(private val view: ChipView) : SimpleTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable,
                                                 transition: Transition<in Drawable>?) {
            val context = view.context
            view.setIconDrawable(resource, DimensionUtils.dpToPixelSize(context, 24f))
        }
    }

}
