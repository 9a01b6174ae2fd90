/*
 * Builds a settings screen of connected accounts from two view model streams, the user profile and
 * the account list, and rebuilds the whole preference list whenever either stream delivers data.
 * For each account it adds an image header, consent switches taken from the current user's
 * matching consent attributes, and a connect or disconnect button that leads to a web page at the
 * account's button url. After the accounts it appends a Google Health Connect block, whose state
 * is checked on a background dispatcher through WearableBridge. Switch changes go back to the view
 * model as an updated user, and two dialogs report their button clicks through onButtonClick.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreferenceCompat
import app.action2.ActionRequest
import app.fragments.WebPageFragment
import app.menu.Navigator
import app.shell.WearableBridge
import app.viewmodel.ConnectedAccountsViewModel2
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ConnectedAccount
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.settings.ButtonPreference
import com.zendelix.showcase.settings.ImagePreference
import dialog.AlertDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives the profile through onChanged, as the Observer registered in onActivityCreated.
 * Receives dialog button presses through onButtonClick, which tells the dialogs apart by their
 * fragment tag.
 */
class ConnectedAccountsPreferenceFragment
constructor() : LoadingPreferenceFragment(), Observer<User?>,
        AlertDialogFragment.ButtonListener {

    // Assigned in onCreate. Every observer and click handler below reads it, so none of them may
    // run before onCreate.
    private lateinit var viewModel: ConnectedAccountsViewModel2

    // the last loaded user, needed to update the consent settings
    private var currentUser: User? = null

    /**
     * Adds the health connect info if available
     */
    private  fun addGoogleHealthConnect() {
        // Returns without adding anything when the fragment is detached or when
        // WearableBridge.hasWearApp is false, so the screen then ends with the account entries.
        val activity = activity ?: return
        if (!WearableBridge.hasWearApp(activity)) return

        // The work runs in lifecycleScope, so the preferences are added only after the background
        // check finishes, which can be after populateAccounts has returned. Each call to
        // populateAccounts launches its own check.
        lifecycleScope.launch {
            // check in the background whether some permissions are granted
            val hasSomePermissions = withContext(Dispatchers.Default) {
                WearableBridge.isReachable(activity)
            }

            // create the image preference for the ghc module
            val p = ImagePreference(requireContext())
            // This is the header entry, with a fixed title. It is not persistent, so nothing is
            // stored for it, and tapping it navigates to the HEALTH_CONNECT target.
            p.setPersistent(false)
            p.setLayoutResource(R.layout.preference_category_with_image)
            p.setSelectable(false)
            p.setTitle("Google Health Connect")
            p.setKey("health_connect")
            p.setLogoResId(R.drawable.google_health_connect)
            p.setSummary(getString(R.string.healthConnect_connect_message))
            p.setIconResId(R.drawable.ic_info_blue_gray_24dp)
            p.setClickListener {
                Navigator.navigate(
                        this@ConnectedAccountsPreferenceFragment,
                        ActionRequest.Config(Navigator.NavigationTarget.HEALTH_CONNECT)
                )
            }
            preferenceScreen.addPreference(p)

            // a button to connect or disconnect health connect
            val buttonPreference = ButtonPreference(context)
            buttonPreference.setPersistent(false)
            buttonPreference.setSelectable(false)
            buttonPreference.setLayoutResource(R.layout.preference_button_link)
            // The label reads Disconnect only when isReachable returned true and isAvailable is
            // false. Every other case shows Connect; for example, isReachable true and isAvailable
            // true gives Connect.
            val buttonText =
                    if (hasSomePermissions) {
                        val context = requireContext()
                        if (!WearableBridge.isAvailable(context)) {
                            getString(R.string.connectedAccounts_disconnect)
                        } else {
                            getString(R.string.connectedAccounts_connect)
                        }
                    } else {
                        getString(R.string.connectedAccounts_connect)
                    }
            buttonPreference.setTitle(buttonText)
            buttonPreference.setClickListener {
                // Button has been clicked
                // 1) -> Disconnect
                // 2) -> Connect

                if (hasSomePermissions) {
                    // check if it's required to disconnect the user's account
                    val context = requireContext()
                    // This branch is the Disconnect case of the label rule above. After
                    // requestCallback reports back, refreshAccounts reloads the list, which also
                    // rebuilds this block. The return skips the connect path.
                    if (!WearableBridge.isAvailable(context))  {
                        // request disconnect
                        WearableBridge.requestCallback(this@ConnectedAccountsPreferenceFragment) {
                            // refresh all accounts (which will reload the health connect info too)
                            viewModel.refreshAccounts()
                        }
                        return@setClickListener
                    }
                }

                val context = buttonPreference.context
                // Connect path: when canSync is true, the install intent is started, and a failure
                // to start is only printed. Otherwise permissions are requested, a settings dialog
                // is shown when they are not granted, and refreshAccounts runs in both outcomes.
                if (WearableBridge.canSync(context)) {
                    // open the app install flow
                    val installIntent =
                        IntentFactory.createHealthConnectInstallIntent(requireContext())
                    // resolveActivity returns null when no installed activity handles the intent,
                    // and in that case the click does nothing.
                    if (installIntent?.resolveActivity(buttonPreference.context.packageManager) != null) {
                        try {
                            startActivity(installIntent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // Request the required permissions
                    WearableBridge.requestPermissions(this@ConnectedAccountsPreferenceFragment) { granted ->
                        if (!granted) {
                            // ask the user to go to the settings and enable all permissions
                            showFragment(
                                AlertDialogFragment.builder()
                                    .title(getString(R.string.healthConnect_access_heading))
                                    .message(getString(R.string.healthConnect_access_instruction))
                                    .positiveButton(getString(R.string.settings))
                                    .negativeButton(getString(R.string.alert_okay_got_it))
                                    .cancelable(true)
                                    .cancelableOnTouchOutside(true)
                                    .build(),
                                "health_connect_got_to_settings_dialog"
                            )
                        }

                        // refresh the module
                        viewModel.refreshAccounts()
                    }
                }
            }
            // The button sits directly under the header because both are added in the same
            // coroutine, in this order.
            preferenceScreen.addPreference(buttonPreference)

            // check if it is possible to manage the connection
            if (hasSomePermissions) {
                val context = requireContext()
                // The manage entry appears only in the Disconnect state, the same condition that
                // picks the button label. It starts IntentFactory.createPreferredAppIntent only
                // when that call returns non-null.
                if (!WearableBridge.isAvailable(context)) {
                    val managePreference = ButtonPreference(context)
                    managePreference.setPersistent(false)
                    managePreference.setSelectable(false)
                    managePreference.setLayoutResource(R.layout.preference_button_link)
                    managePreference.setTitle(getString(R.string.connectedAccounts_manage))
                    managePreference.setClickListener {
                        val launchIntent = IntentFactory.createPreferredAppIntent(managePreference.context)
                        if (launchIntent != null) {
                            try {
                                startActivity(launchIntent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    preferenceScreen.addPreference(managePreference)
                }

            }
        }
    }


    companion object {

        /**
         * Stores R.string.community_connectedAccounts in the arguments under module_title_id. The
         * bare constructor leaves the arguments unset.
         */
        fun newInstance(): ConnectedAccountsPreferenceFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.community_connectedAccounts)
            val fragment = ConnectedAccountsPreferenceFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // Creates a category that is not yet attached; the caller adds it. setIconSpaceReserved(false)
    // removes the empty icon gap, so titles line up with the switches, which reserve no icon space
    // either.
    private fun createCategory(
        context: Context,
        title: String?,
        description: String?
    ): PreferenceCategory {
        return PreferenceCategory(context)
            .apply {
                setTitle(title)
                setSummary(description)
                setIconSpaceReserved(false)
            }
    }

    private fun addConsentSwitch(
        context: Context,
        consentSetting: ConsentSetting,
        fallbackTitle: String?,
        category: PreferenceCategory
    ) {
        // The switch is not persistent, so its checked state comes from consentSetting.value on
        // the loaded user rather than from a stored preference value.
        SwitchPreferenceCompat(
            context, null, 0,
            R.style.AppSwitchPreference
        ).run {
            setPersistent(false)
            category.addPreference(this)
            setKey(consentSetting.key)
            setTitle(consentSetting.title ?: fallbackTitle)
            setIconSpaceReserved(false)

            setChecked(consentSetting.value)

            // On toggle, copies currentUser with only this consent setting replaced by the new
            // value and hands the copy to viewModel.updateUser. If no user has been loaded,
            // nothing is sent, but returning true still lets the switch change.
            setOnPreferenceChangeListener { _, newValue ->
                val user =
                    currentUser?.newBuilder()
                        ?.updateConsentSetting(
                            consentSetting.newBuilder()
                                .value(newValue as Boolean)
                                .build()
                        )
                        ?.build()
                if (user != null) viewModel.updateUser(user)
                true
            }
        }
    }

    // Rebuilds from scratch: removeAll clears everything, including Health Connect entries added
    // by an earlier call, before the account entries and a fresh Health Connect block are added. A
    // null list leaves only the Health Connect block.
    private fun populateAccounts(connectedAccounts: List<ConnectedAccount>?) {
        // delete all old preferences
        preferenceScreen.removeAll()
        // Removes the divider line drawn between list items.
        setDivider(null)

        connectedAccounts?.forEach { account ->
            val context = requireContext()

            ImagePreference(context).run {
                setPersistent(false)
                setLayoutResource(R.layout.preference_category_with_image)
                setSelectable(false)
                setTitle(account.title)
                setImageUrl(account.primaryImage.id)
                setSummary(account.description)
                // Only accounts with a helpKey get the info icon and a click listener that
                // navigates with that key.
                account.helpKey?.also { helpKey ->
                    setIconResId(R.drawable.ic_info_blue_gray_24dp)
                    setClickListener {
                        Navigator.navigate(
                            this@ConnectedAccountsPreferenceFragment,
                            ActionRequest.Config(helpKey)
                        )
                    }
                }
                preferenceScreen.addPreference(this)
            }

            // Consent switches depend on currentUser: if no user is loaded yet, or no consent
            // attribute has a name equal to consentAttributesName, none are added. Each section
            // adds a header category only when it has a title, then one category per option,
            // holding one switch per setting. Each switch is titled by its setting, or else by the
            // option description.
            account.consentAttributesName?.also { attributesName ->
                currentUser?.consentAttributes?.firstOrNull { it.name == attributesName }
                    ?.also { attributes ->
                        attributes.sections.forEach { section ->
                            if (section.title != null) {
                                preferenceScreen.addPreference(
                                    createCategory(
                                        requireContext(),
                                        section.title,
                                        section.description
                                    )
                                )
                            }

                            section.options.forEach { option ->
                                createCategory(requireContext(), option.title, null).also { category ->
                                    preferenceScreen.addPreference(category)

                                    option.settings.forEach { setting ->
                                        addConsentSwitch(
                                            requireContext(),
                                            setting,
                                            option.description,
                                            category
                                        )
                                    }
                                }
                            }
                        }
                    }
            }

            // Whether the account is connected decides this button's layout, label and action.
            val connectButton = ButtonPreference(this@ConnectedAccountsPreferenceFragment.context).apply {
                setPersistent(false)
                setSelectable(false)
                // The token comes from the active session. When there is no session it is null and
                // the url is used unchanged.
                val sessionToken =
                    OAX(this.context).community().user().activeSession?.token

                // append the session token when the url carries none
                val button =
                    Uri.parse(account.buttonUrl).let { url ->
                        if (url.getQueryParameter("token").isNullOrBlank() && sessionToken != null) {
                            // A token is appended only when the url has no token value or a blank
                            // one. For example, a button url with query a=1 and session token abc
                            // becomes a=1&token=abc, while a url already carrying token=xyz keeps
                            // xyz.
                            url.buildUpon().appendQueryParameter("token", sessionToken).build()
                        }
                        else url
                    }

                // A connected account gets a confirmation dialog that carries the url as its only
                // tag; onButtonClick opens the page after the positive button. An unconnected
                // account opens the page directly, and only when the parent is a BaseFragment with
                // a delegate.
                if (account.isConnected) {
                    setLayoutResource(R.layout.preference_disconnected_button_link)
                    setTitle(getString(R.string.connectedAccounts_disconnect))
                    setClickListener {
                        // The dialog is shown on childFragmentManager, under the tag that
                        // onButtonClick matches.
                        AlertDialogFragment
                            .builder()
                            .title(getString(R.string.button_generic_confirm))
                            .positiveButton(getString(R.string.ok))
                            .negativeButton(getString(R.string.cancel))
                            .cancelable(false)
                            .tags(listOf(button.toString()))
                            .build()
                            .show(childFragmentManager, "connection_disconnected_dialog")
                    }
                } else {
                    setLayoutResource(R.layout.preference_button_link)
                    setTitle(getString(R.string.connectedAccounts_connect))
                    setClickListener {
                        (parentFragment as? BaseFragment)?.delegate?.openFragmentWithTransitions(
                            WebPageFragment.create(button.toString()),
                            null
                        )
                    }
                }
            }

            // add button
            preferenceScreen.addPreference(connectButton)
        }

        // add Google Health Connect if available
        addGoogleHealthConnect()
    }

    // Each dialog is dismissed first, whichever button was pressed.
    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        if (dialog.tag == "connection_disconnected_dialog") {
            dialog.dismiss()
            // The url comes from the dialog's tags; with no tags nothing is opened. Only
            // BUTTON_POSITIVE opens the page, and the negative button only dismisses.
            val buttonUrls = dialog.dialogTags ?: return
            val buttonUrl = buttonUrls.firstOrNull() ?: return
            when (which) {
                DialogInterface.BUTTON_POSITIVE ->
                    (parentFragment as? BaseFragment)?.delegate?.openFragmentWithTransitions(
                        WebPageFragment.create(buttonUrl), null
                    )
            }
        }

        // This dialog is shown from the permission callback when permissions were not granted. The
        // positive button starts the preferred-app intent if one is returned, and the other button
        // just closes the dialog.
        if (dialog.tag == "health_connect_got_to_settings_dialog") {
            dialog.dismiss()
            val positiveButton = DialogInterface.BUTTON_POSITIVE
            when (which) {
                positiveButton -> {
                    // take us to settings
                    val pref = IntentFactory.createPreferredAppIntent(context)
                    if (pref != null) {
                        try {
                            startActivity(pref)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    // Called for every profile emission. A non-null user is stored first because populateAccounts
    // reads currentUser for the consent switches. The list is rebuilt here only when accounts are
    // already loaded; otherwise the accounts observer builds it later.
    override fun onChanged(user: User?) {
        if (user != null) {
            // Progress stays visible until both streams have a value, so with a user but no
            // accounts yet it remains shown.
            setProgressVisible(viewModel.getAccounts().value == null)
            currentUser = user
            viewModel.getAccounts().value?.let { populateAccounts(it) }
        } else {
            // A null profile puts the loading view into an error state whose reload button calls
            // refreshAccounts. currentUser keeps its earlier value.
            loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
            loadingStateView?.setMessage(getString(R.string.action_try_reload))
            loadingStateView?.setOnReloadClickListener {
                viewModel.refreshAccounts()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Progress shows from the start, and the two observers hide it once both profile and
        // accounts have values.
        setProgressVisible(true)

        // refresh the connected accounts when the parent reports a result
        (parentFragment as? BaseFragment)?.setFragmentResultListener(
            "connect_account_module_fragment_refresh_connected_accounts",
        ) { _, result ->
            if (result.getBoolean("refresh_connected_accounts")) {
                viewModel.refreshAccounts()
            }
        }

        // Either observer may fire first. Each checks the other stream's value, so the list is
        // complete after whichever one arrives last.
        viewModel.getProfile().observe(lifecycleOwner, this)
        viewModel.getAccounts().observe(lifecycleOwner) { accounts ->
            if (accounts != null) {
                setProgressVisible(viewModel.getProfile().value == null)
            }

            // populateAccounts runs even for a null list, which clears the screen down to the
            // Health Connect block.
            populateAccounts(accounts)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModelProvider(this) scopes the view model to this fragment, so it survives
        // configuration changes of this fragment.
        viewModel = ViewModelProvider(this).get(ConnectedAccountsViewModel2::class.java)

        // Called once per instance in onCreate, before any click handler that passes this fragment
        // to WearableBridge.requestCallback or requestPermissions.
        WearableBridge.attachTo(this)
    }
}
