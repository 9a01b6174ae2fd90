/*
 * Shows the name and optional logo of the source a user profile comes from, and forwards clicks on
 * either to the handler as OPEN_SOURCE. The view starts hidden. render hides it whenever either
 * side has blocked the other or the source has no name. Otherwise it fills in the name, loads the
 * logo through Glide, and attaches click listeners only when the action reports itself available
 * for this user. Because every visible render either sets or clears those listeners, rendering a
 * different user does not keep the previous user's click behaviour.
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
import app.units.format.FormatterFactory
import com.bumptech.glide.load.DecodeFormat
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A view that displays the source of the given user, decides whether or not to
 * display it, and passes clicks on it to the listener.
 *
 * In order to display it, it expects the given [User] object to have a well-defined
 * `meta.source` object.
 */
class SourceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs), ListenableSource, View.OnClickListener {

    private var listener: ActionHandler? = null

    private lateinit var imageSource: ImageView

    private lateinit var textSource: TextView

    init {
        setupViews(context)
    }

    private fun setupViews(context: Context) {
        inflate(context, R.layout.user_profile_source_view, this)

        imageSource = findViewById(R.id.image_source)
        textSource = findViewById(R.id.text_source)

        if (!isInEditMode) {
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
        val blocking = (data != null && RepositoryManager.instance(context).socialBlocking.isBlocking(data))

        val blocker = (data != null && RepositoryManager.instance(context).socialBlockers.isBlocker(data))

        // The blocking checks come before meta is read, so a blocked profile stays hidden even
        // when it has a source.
        if (blocking || blocker) {
            visibility = View.GONE
            return
        }

        val source = data?.meta?.source

        // A source without a name hides the whole view, even if it has a logo.
        if (source?.name != null) {
            visibility = View.VISIBLE

            textSource.text = source.name

            val logo = source.logo

            val imageId = logo?.id

            // Without a logo id, the image is hidden so that a logo from an earlier render is not
            // left on screen.
            if (imageId != null) {
                imageSource.visibility = View.VISIBLE

                // The logo is requested icon-sized with alpha and decoded as ARGB_8888, a format
                // that keeps transparency.
                val request = glideRequests
                    .load(OAImage.builder(imageId).alpha(true).icon().build())
                    .format(DecodeFormat.PREFER_ARGB_8888)

                request.into(imageSource)

            } else {
                imageSource.visibility = View.GONE
            }

            // The else branch clears the listeners because an earlier render of an available user
            // may have set them.
            if (SocialProfileAction.OPEN_SOURCE.isAvailable(context, data)) {
                textSource.setOnClickListener(this)
                imageSource.setOnClickListener(this)
            } else {
                textSource.setOnClickListener(null)
                imageSource.setOnClickListener(null)
            }

        } else {
            visibility = View.GONE
        }
    }
}
