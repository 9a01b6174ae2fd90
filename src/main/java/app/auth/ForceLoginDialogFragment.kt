/*
 * Hosts the web login page in a full-screen dialog and stands in for the activity as that page's
 * host. onCreate registers the lifecycle callbacks before children are restored. onViewCreated
 * builds the login, registration or native sign-on URL from the arguments and puts a
 * WebLoginFragment into the dialog's own container. The HostDelegate methods forward to the
 * activity, except that clearing the back stack or handling a feature dismisses the dialog first.
 * The FACTORY functions fill the arguments that onViewCreated reads.
 */
package app.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair as ViewPair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.fragments.WebLoginFragment
import app.menu.ActionModel
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import dialog.BaseDialogFragment

/**
 * Full-screen dialog holding the web login or registration page; a native sign-on token, when
 * given, goes into the registration page. The dialog is the delegate of the pages it hosts: what
 * they open goes to the activity, and clearing their back stack (a finished login) closes the
 * dialog. It handles no feature itself, so a login's success target is opened by the activity.
 */
class ForceLoginDialogFragment : BaseDialogFragment(), BaseFragment.HostDelegate {

    /**
     * The FrameLayout made in onCreateView takes this id, and the login page is placed into the
     * view by that id.
     */
    private val containerId = R.id.fragment_container

    /**
     * Null when the activity does not implement HostDelegate; the forwarding methods then do
     * nothing, and feature handling returns false.
     */
    private val host: BaseFragment.HostDelegate? get() = activity as? BaseFragment.HostDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hosted pages get the activity injected on attach; they are joined to this dialog instead
        // (registered first, as restored pages attach during super.onCreate).
        childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Sets the delegate on each attached BaseFragment, restored ones included; registered
            // non-recursively, so only this dialog's direct children are changed.
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                (f as? BaseFragment)?.delegate = this@ForceLoginDialogFragment
            }

            // The hosted page's toolbar closes the dialog, as a full-screen dialog offers.
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                // A page without a toolbar view is left as it is.
                v.findViewById<Toolbar>(R.id.toolbar)?.apply {
                    setNavigationIcon(R.drawable.ic_close_24dp)
                    setNavigationContentDescription(R.string.close)
                    setNavigationOnClickListener { dismiss() }
                }
            }
        }, false)
        super.onCreate(savedInstanceState)
        // setStyle still applies after super.onCreate, since the dialog itself is created later in
        // onCreateDialog.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar)
    }

    override fun clearBackStack() {
        // The isAdded check makes a call after the dialog has gone do nothing;
        // dismissAllowingStateLoss lets this run even after the state is saved.
        if (isAdded) dismissAllowingStateLoss()
    }

    override fun popToRoot() = clearBackStack()

    override fun getParentDelegate(): MapContainerFragment? = host?.parentDelegate

    override fun startActivityWithTransition(fragment: MapContainerFragment?, featureId: String?, intent: Intent?, backwardSharedElements: List<ViewPair<View, String>>?) {
        host?.startActivityWithTransition(fragment, featureId, intent, backwardSharedElements)
    }

    override fun startActivityWithSharedElements(fragment: MapContainerFragment?, intent: Intent?, forwardSharedElements: List<ViewPair<View, String>>?) {
        host?.startActivityWithSharedElements(fragment, intent, forwardSharedElements)
    }

    override fun openFragmentWithTransitions(fragment: MapContainerFragment?, forwardSharedElements: List<ViewPair<View, String>>?) {
        host?.openFragmentWithTransitions(fragment, forwardSharedElements)
    }

    override fun createMenu(actionModeCallback: ActionMode.Callback?): ActionMode? = host?.createMenu(actionModeCallback)

    override fun popBackStackTo(name: String?) {}

    /**
     * Only pages added to this dialog's back stack count; the login page is added without
     * addToBackStack, so it alone gives zero.
     */
    override fun canNavigateBack(): Boolean = childFragmentManager.backStackEntryCount > 0

    override fun handleFeature(feature: ActionModel?): Boolean = handleFeatureWithIntent(feature, null)

    override fun handleFeatureNow(feature: ActionModel?): Boolean = handleFeatureWithIntentNow(feature, null)

    /**
     * The dialog is dismissed first, and then the activity handles the feature; without a host the
     * result is false.
     */
    override fun handleFeatureWithIntent(feature: ActionModel?, intent: Intent?): Boolean {
        clearBackStack()
        return host?.handleFeatureWithIntent(feature, intent) == true
    }

    /**
     * Same order as handleFeatureWithIntent: dismiss, then the activity's immediate handling.
     */
    override fun handleFeatureWithIntentNow(feature: ActionModel?, intent: Intent?): Boolean {
        clearBackStack()
        return host?.handleFeatureWithIntentNow(feature, intent) == true
    }

    /**
     * This dialog claims no feature of its own, so it always answers false.
     */
    override fun canHandleFeature(feature: ActionModel?): Boolean = false

    override fun isMenuItemSelected(feature: ActionModel?): Boolean = false

    override fun showDialogFragment(fragment: BaseDialogFragment?, dialogId: String?) {
        host?.showDialogFragment(fragment, dialogId)
    }

    override fun dismissDialogs() {
        host?.dismissDialogs()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = containerId }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After a restore the child fragment manager brings the page back itself, so adding it
        // again would stack a second page.
        if (savedInstanceState != null) return
        val args = requireArguments()
        val users = OAX(requireContext()).community().user()
        val provider = args.getSerializable(ARG_PROVIDER) as? SingleSignOnProvider
        val token = args.getString(ARG_TOKEN)
        // A native sign-on needs both provider and token; with only one of them, the register flag
        // picks between registration and login.
        val url = when {
            provider != null && token != null -> users.getNativeSingleSignOnUrl(false, provider, token, true)
            args.getBoolean(ARG_REGISTER) -> users.getRegistrationUrl(false, true, emptySet(), true)
            else -> users.getLoginUrl("")
        }
        val page = WebLoginFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
                // The title follows the register flag, so a native sign-on, which only
                // createRegistration can pass, is titled as registration.
                putString("module_title", this@ForceLoginDialogFragment.getString(if (args.getBoolean(ARG_REGISTER)) R.string.register else R.string.mypage_signup_or_login))
                putBoolean("wait_for_profile_sync", args.getBoolean(ARG_WAIT))
                putString("success_target_menu_item_type", args.getString(ARG_TARGET))
            }
        }
        // replace is used without a back stack entry, so the page is the dialog's root.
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

        /**
         * The target is stored by its type string and the sign-on pair is split into two
         * arguments, which onViewCreated reads back under the same keys.
         */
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
