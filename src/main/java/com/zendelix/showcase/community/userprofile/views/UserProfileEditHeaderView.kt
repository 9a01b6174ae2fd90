/*
 * Builds the edit-mode profile header on top of UserProfileHeaderView by adding two floating
 * camera buttons and detaching the follower and following counts layout. One button sits at the
 * bottom, lifted by half the profile image height. The other sits in the top end corner. Both stay
 * invisible from construction until render runs. Render first lets the base class fill in the
 * header, then reveals both buttons and hides the name text. Button clicks are wired only through
 * setListeners, which tags each button so one shared OnClickListener can tell them apart.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import app.action.ActionHandler
import app.action.ListenableSource
import androidx.core.content.ContextCompat
import app.units.format.FormatterFactory
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import math.MathUtils

class UserProfileEditHeaderView(context: Context, attrs: AttributeSet?) : UserProfileHeaderView(context, attrs), ListenableSource {

    private val bottomCameraButton: FloatingActionButton?
    private val topCameraButton: FloatingActionButton?

    init {

        // Shared margin for both buttons, taken from the fab_margin dimension.
        val contextMargin = context.resources
            .getDimensionPixelSize(R.dimen.fab_margin)

        // bottom button
        bottomCameraButton = FloatingActionButton(context)

        bottomCameraButton!!.setImageResource(R.drawable.ic_camera)
        bottomCameraButton!!.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white)))

        val chipParams = LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM)
        // The bottom margin is half the profile image's layout height, so a 96 px image gives 48
        // px. The base init has already run, so the profile image can be read here. If the image
        // or its params are missing, the margin falls back to 0.
        chipParams.setMargins(contextMargin,
            contextMargin,
            contextMargin,
            MathUtils.round(((getImageProfile()?.layoutParams as ViewGroup.MarginLayoutParams?)?.height ?: 0).toFloat() / 2.0f))

        addView(bottomCameraButton, chipParams)
        bottomCameraButton!!.setVisibility(View.INVISIBLE)

        // The offsets need the button's measured size, so they are applied on the first layout
        // pass. The listener removes itself first, so the shift happens once instead of on every
        // layout. For example, a 56 px button moves 28 px down and about 31 px to the right.
        bottomCameraButton!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                bottomCameraButton!!.viewTreeObserver.removeOnGlobalLayoutListener(this)

                bottomCameraButton!!.translationY = bottomCameraButton!!.height / 2.0f
                bottomCameraButton!!.translationX = bottomCameraButton!!.width / 1.8f

            }
        })

        // top button
        topCameraButton = FloatingActionButton(context)
        topCameraButton!!.setPadding(contextMargin, contextMargin, contextMargin, contextMargin)

        topCameraButton!!.setImageResource(R.drawable.ic_camera)
        topCameraButton!!.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white)))

        val fabParams = LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END)
        fabParams.setMargins(contextMargin, contextMargin, contextMargin, contextMargin)

        addView(topCameraButton, fabParams)
        topCameraButton!!.setVisibility(View.INVISIBLE)

        // hide the follower and following texts
        getLayoutSocialFollowingTexts()?.let {
            // The counts layout is removed from its parent instead of hidden, so visibility
            // changes made later by the base render cannot bring it back on screen.
            if ((it.parent as? ViewGroup?) != null) {
                (it.parent as? ViewGroup?)!!.removeView(
                    getLayoutSocialFollowingTexts()
                )
            }
        }
    }

    /**
     * This stores no handler and does not call the base version, so the base header's private
     * listener stays null and its gallery and follow callbacks dispatch nothing.
     */
    override fun addListener(listener: ActionHandler) {

    }

    override fun render(oaSdk: OAX,
                                      glideRequests: GlideRequests,
                                      formatterFactory: FormatterFactory,
                                      userProfile: User?) {
        super.render(oaSdk,
                glideRequests,
                formatterFactory,
                userProfile)

        // The buttons are shown only after super.render, which also sets the name visible. Hiding
        // the name must come after that call, or the base render would undo it.
        bottomCameraButton!!.setVisibility(View.VISIBLE)
        topCameraButton!!.setVisibility(View.VISIBLE)

        getTextName()?.visibility = View.GONE
    }

    /**
     * The same listener handles both buttons. The tags 871 (top) and 872 (bottom) are what it can
     * read to tell which button was tapped.
     */
    fun setListeners(l: View.OnClickListener) {
        topCameraButton?.setOnClickListener(l)
        topCameraButton?.setTag(871)

        bottomCameraButton?.setOnClickListener(l)
        bottomCameraButton?.setTag(872)
    }

    companion object
}
