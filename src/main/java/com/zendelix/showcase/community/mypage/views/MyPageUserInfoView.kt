/*
 * Shows either a login prompt or the signed-in user's email and ID with a sign-out button,
 * depending on whether bindUser gets a user. Unlike the other sections, it becomes visible on
 * every bind. Each branch sets the visibility of all six child views, so rebinding after login or
 * logout switches the layout with no leftover views. Button taps go to the ActionListener looked
 * up at tap time, so setActionListener may be called after binding.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.mypage2.ActionListener
import app.mypage2.MyPageAction
import app.mypage2.MyPageSection
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.StandardButton

class MyPageUserInfoView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), MyPageSection {
    /**
     * These are assigned once in the init block; they are nullable because findViewById gives null
     * for an id missing from the layout.
     */
    private val signedInText: TextView?
    private val emailText: TextView?
    private val idText: TextView?
    private val signOutButton: View?
    private var loginButton: StandardButton? = null
    private var signupText: TextView? = null

    private var listener: ActionListener? = null

    init {
        inflate(context, R.layout.view_my_page_user_info, this)
        signedInText = findViewById(R.id.signed_in_text)
        emailText = findViewById(R.id.text_email)
        idText = findViewById(R.id.text_id)
        signOutButton = findViewById(R.id.button_sign_out)
        loginButton = findViewById(R.id.button_signup_or_login)
        signupText = findViewById(R.id.signup_text)
        // Stays hidden until the first bindUser call.
        setVisibility(View.GONE)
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
        setVisibility(View.VISIBLE)

        // Signed-out state: only the login button and the signup text are visible, and the login
        // button requests OPEN_LOGIN.
        if (user == null) {
            loginButton?.let {
                it.setVisibility(View.VISIBLE)
            }
            signupText?.let {
                it.setVisibility(View.VISIBLE)
            }
            signedInText?.let {
                it.setVisibility(View.GONE)
            }
            emailText?.let {
                it.setVisibility(View.GONE)
            }
            idText?.let {
                it.setVisibility(View.GONE)
            }
            signOutButton?.let {
                it.setVisibility(View.GONE)
            }
            loginButton?.let {
                it.setOnClickListener { view -> listener?.onAction(MyPageAction.OPEN_LOGIN) }
            }

        } else {
            // Signed-in state: the login views are hidden, and the email, ID and sign-out views
            // are shown and filled in.
            loginButton?.let {
                it.setVisibility(View.GONE)
            }
            signupText?.let {
                it.setVisibility(View.GONE)
            }
            signedInText?.let {
                it.setVisibility(View.VISIBLE)
            }
            emailText?.let {
                it.setVisibility(View.VISIBLE)
            }
            idText?.let {
                it.setVisibility(View.VISIBLE)
            }
            signOutButton?.let {
                it.setVisibility(View.VISIBLE)
            }

            emailText?.let {
                // A user with no contact data or email shows an empty field, so text from an
                // earlier bind is cleared.
                it.text = user.contact?.email ?: ""
            }
            // Prefer the custom "id" field if it holds a string, otherwise fall back to the regular ID.
            idText?.let {
                it.text = "ID: ${user.get("id") as? String ?: user.getId()}"
            }
            signOutButton?.let {
                // The sign-out button only reports SIGN_OUT to the listener; this view does not
                // change itself until bindUser is called again.
                it.setOnClickListener { view -> listener?.onAction(MyPageAction.SIGN_OUT) }
            }
        }
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }
}
