/*
 * Shows a bottom sheet whose only action dismisses it, and restyles the sheet for pro-plus members
 * once user data arrives. create() builds the instance with a start_expanded argument.
 * onCreateView wires the button and subscribes to the user stream, handing the inflated view to
 * applyProStyle on every emission.
 */
package fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.extensions.isProPlusUser
import app.viewmodel.UserViewModel2
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.StandardButton
import dialog.AppBottomSheetFragment

/**
 * A [DialogFragment] that represents a pro welcome page.
 */
class ProWelcomeFragment : AppBottomSheetFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pro_welcome, container, false)

        view.findViewById<StandardButton>(R.id.button_lets_go).setOnClickListener { onLetsGoClicked(this, it) }

        // Every user emission restyles the sheet again, but only toward pro-plus, so a later
        // non-pro-plus user leaves earlier styling in place.
        UserViewModel2.getUserFromFragment(this).observe(lifecycleOwner) { user ->
            applyProStyle(view, this, user)
        }

        return view
    }

    companion object {
        /**
         * Creates a [ProWelcomeFragment] that starts expanded.
         *
         * @return A new bottom sheet dialog.
         */
        @JvmStatic
        fun create(): ProWelcomeFragment {
            val args = Bundle()

            // Stores start_expanded as true in the arguments bundle given to the new fragment.
            args.putBoolean("start_expanded", true)

            val fragment = ProWelcomeFragment()
            fragment.arguments = args
            return fragment
        }

        private fun onLetsGoClicked(fragment: ProWelcomeFragment, view: View) {
            fragment.dismiss()
        }

        private fun applyProStyle(view: View, fragment: ProWelcomeFragment, user: User?) {
            // A null user or null membership skips the block, so the layout keeps its default
            // background and closing text.
            user?.membership?.let {
                if (it.isProPlusUser()) {
                    view.findViewById<ConstraintLayout>(R.id.content_container).setBackgroundResource(R.drawable.pro_plus)
                    view.findViewById<TextView>(R.id.final_words).text = fragment.getString(R.string.purchase_membership_finalWords_pro_plus)
                }
            }
        }
    }
}
