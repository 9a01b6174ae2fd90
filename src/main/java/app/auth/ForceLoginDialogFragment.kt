package app.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.fragments.WebLoginFragment
import app.menu.ActionModel
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import dialog.BaseDialogFragment

/**
 * Full-screen dialog holding the web login or registration page; a native sign-on token, when
 * given, goes into the registration page.
 */
class ForceLoginDialogFragment : BaseDialogFragment() {

    private val containerId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = containerId }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) return
        val args = requireArguments()
        val users = OAX(requireContext()).community().user()
        val provider = args.getSerializable(ARG_PROVIDER) as? SingleSignOnProvider
        val token = args.getString(ARG_TOKEN)
        val url = when {
            provider != null && token != null -> users.getNativeSingleSignOnUrl(false, provider, token, true)
            args.getBoolean(ARG_REGISTER) -> users.getRegistrationUrl(false, true, emptySet(), true)
            else -> users.getLoginUrl("")
        }
        val page = WebLoginFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
                putString("module_title", this@ForceLoginDialogFragment.getString(R.string.register))
                putBoolean("wait_for_profile_sync", args.getBoolean(ARG_WAIT))
                putString("success_target_menu_item_type", args.getString(ARG_TARGET))
            }
        }
        childFragmentManager.beginTransaction().replace(view.id, page).commit()
    }

    companion object FACTORY {
        private const val ARG_REGISTER = "force_login_register"
        private const val ARG_WAIT = "wait_for_profile_sync"
        private const val ARG_TARGET = "success_target_menu_item_type"
        private const val ARG_PROVIDER = "login_single_sign_on_provider"
        private const val ARG_TOKEN = "login_single_sign_on_token"

        @JvmStatic
        @JvmOverloads
        fun createLogin(waitForProfileSync: Boolean = false, targetMenuItem: ActionModel? = null) =
            create(false, waitForProfileSync, targetMenuItem, null)

        @JvmStatic
        @JvmOverloads
        fun createRegistration(
            waitForProfileSync: Boolean = false,
            targetMenuItem: ActionModel? = null,
            loginData: Pair<SingleSignOnProvider, String>? = null
        ) = create(true, waitForProfileSync, targetMenuItem, loginData)

        private fun create(register: Boolean, wait: Boolean, target: ActionModel?, loginData: Pair<SingleSignOnProvider, String>?) =
            ForceLoginDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_REGISTER, register)
                    putBoolean(ARG_WAIT, wait)
                    putString(ARG_TARGET, target?.type)
                    loginData?.let {
                        putSerializable(ARG_PROVIDER, it.first)
                        putString(ARG_TOKEN, it.second)
                    }
                }
            }
    }
}
