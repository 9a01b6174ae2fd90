/*
 * Builds a form that requests a generated flight video for the item named by the "ooi_id" and
 * "ooi_type" arguments, and sends the request through a FlightVideoViewModel shared at activity
 * scope. onCreateView wires the controls one of two ways, depending on whether the observed user's
 * membership passes isProPlusUser: working controls, or greyed controls that open a paywall
 * dialog. onActivityCreated observes the view model's LiveData for the loaded item, the music
 * choice, the publish status and the video responses. A publish success clicks the create button
 * again, and a video response becomes a fragment result before the screen navigates back.
 */
package app.fragments

import app.access.UserAccessGate
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import androidx.core.content.ContextCompat
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.FlightWelveFenResponse
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.StandardButton
import dialog.AlertDialogFragment
import app.display.ConnectivityUtils
import app.menu.ActionModel
import paywall.PaywallDialogFragment
import welvefen.NavigationTargets
import app.extensions.isProPlusUser
import app.viewmodel.FlightVideoViewModel
import java.util.Locale
import kotlin.jvm.internal.FunctionAdapter

/**
 * Dialog button clicks arrive in onButtonClick, which tells dialogs apart by the tag each was
 * shown with.
 */
class FlightVideoFragment : MapContainerFragment(), AlertDialogFragment.ButtonListener {

    companion object {
        @JvmStatic
        fun createVideoFragment(ooiId: String, ooiType: OoiType): FlightVideoFragment {
            // No origin is passed, so the cancel button on an instance built here takes the
            // handleNavigationBack branch.
            return newInstance(ooiId, ooiType)
        }

        @JvmStatic
        fun newInstance(ooiId: String, ooiType: OoiType, origin: OriginType.Origin? = null): FlightVideoFragment {
            val args = Bundle()
            args.putString("ooi_id", ooiId)
            args.putSerializable("ooi_type", ooiType)
            if (origin != null) {
                args.putSerializable("arg_origin", origin)
            }
            args.putInt("module_title_id", R.string.welvefen_make_video_text)
            args.putInt("module_toolbar_menu_id", R.menu.flight_video_creation_menu)

            val fragment = FlightVideoFragment()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Taken from the activity's ViewModelProvider, so it outlives this fragment; onStop resets it
     * only when the fragment is being removed.
     */
    private lateinit var viewModel: FlightVideoViewModel
    private var origin: OriginType.Origin? = null
    private var videoSettingsProIcon: ImageView? = null
    private var communityProIcon: ImageView? = null
    private var oneMinuteSwitch: MaterialSwitch? = null
    private var publishYoutubeSwitch: MaterialSwitch? = null
    private var musicSelection: SelectionButton? = null
    /**
     * Filled by the loadOoi observer. While it is still null, the create button skips the publish
     * prompt.
     */
    private var ooiDetailed: OoiDetailed? = null

    private var createButton: StandardButton? = null
    private var cancelButton: StandardButton? = null

    private fun setFlightVideoResponses(flightVideoResponses: List<FlightWelveFenResponse>?) {
        // The result is posted from inside the user callback, so the switch state is read when the
        // user arrives. For a null or empty list, only an error message is sent, under the same
        // request key as a success. On success the title defaults to youtubeonly; only a pro-plus
        // membership changes it, to youtube_download when the publish switch is checked and to
        // downloadonly otherwise. For example, a pro-plus user with the switch off gets
        // downloadonly, and a user with no membership gets youtubeonly.
        UserAccessGate.observeUser(this) { user ->
            if (flightVideoResponses != null && flightVideoResponses.isNotEmpty()) {
                var message = R.string.welvefen_confirmation_youtubeonly
                user?.membership?.let {
                    if (it.isProPlusUser()) {
                        message = when {
                            publishYoutubeSwitch?.isChecked == true -> R.string.welvefen_confirmation_youtube_download
                            else -> R.string.welvefen_confirmation_downloadonly
                        }
                    }
                }
                Analytics2.trackFlightVideoCreated()
                // Both values are string resource ids stored as ints, so the receiver of this
                // result must resolve them itself.
                val bundle = Bundle().apply {
                    putInt("dialog_title", message)
                    putInt("dialog_message", R.string.welvefen_confirmation_email)
                }
                setFragmentResult("show_dialog_3d_flight_generated", bundle)
            } else {
                // Error respone
                val bundle = Bundle().apply {
                    putInt("dialog_message", R.string.tourplanner_flightVideo_error)
                }
                setFragmentResult("show_dialog_3d_flight_generated", bundle)
            }
        }
    }

    /**
     * Used for non-pro users: sets the given switch to the given state and shows the ChooseLevelFragment.
     */
    private fun setSwitchChecked(ms: MaterialSwitch? = null, isChecked: Boolean = false) {
        hideKeyboard()
        ms?.isChecked = isChecked
        showDialog(PaywallDialogFragment.newInstance(showProPlusPaywall = true), null)
    }

    private fun getMusicValue(user: User?): String? {
        // A membership at level 1 always sends "random", whatever the selection. A "None" label
        // sends null. Any other case sends the second element of the selected pair, whose first
        // element is the label shown as subtext.
        if (user != null && user.membership != null && user.membership!!.level == 1) {
            // Locale.US keeps the lowercase result independent of the device locale.
            return "Random".lowercase(Locale.US)
        }
        return if (musicSelection?.valueText == "None") {
            null
        } else {
            viewModel.getSelectedMusic().value?.second
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(FlightVideoViewModel::class.java)
        // A missing or non-matching value gives null, which routes the cancel button to back
        // navigation.
        origin = arguments?.getSerializable("arg_origin") as? OriginType.Origin
    }

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): android.view.View? {
        // -- setup

        Analytics2.trackScreen(null, this)
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_flight_video_creation, inflater, container)
        setupToolbar(layoutHolder.findView<Toolbar>(R.id.toolbar))

        // switches

        videoSettingsProIcon = layoutHolder.findView(R.id.image_video_settings_pro_icon)
        communityProIcon = layoutHolder.findView(R.id.image_community_pro_icon)
        oneMinuteSwitch = layoutHolder.findView(R.id.switch_one_minute_video)
        publishYoutubeSwitch = layoutHolder.findView(R.id.switch_publish_to_youtube)
        musicSelection = layoutHolder.findView(R.id.music_selection)
        // Captured once here. The pro-plus click listener passes this captured label on, while
        // later selections only update the subtext through the observer in onActivityCreated.
        val musicValue = viewModel.getSelectedMusic().value?.first
        musicSelection?.setSubText(musicValue)
        createButton = layoutHolder.findView(R.id.button_create)
        // The create-button listener is set inside this callback, so it captures the user
        // delivered here.
        UserAccessGate.observeUser(this) { user ->
            val membership = user?.membership
            if (membership != null && membership.isProPlusUser()) {
                videoSettingsProIcon?.setImageResource(R.drawable.ic_pro_checked_black)
                communityProIcon?.setImageResource(R.drawable.ic_pro_checked_black)
                musicSelection?.isEnabled = true
                oneMinuteSwitch?.isEnabled = true
                // The stored setting is applied before the listener is attached, so restoring it
                // does not call setOneMinuteVideo.
                oneMinuteSwitch?.isChecked = VideoSettings.isOneMinuteVideoEnabled(requireContext())
                oneMinuteSwitch?.setOnCheckedChangeListener { _, isChecked ->
                    viewModel.setOneMinuteVideo(isChecked)
                }
                publishYoutubeSwitch?.isEnabled = true
                // The publish switch is reset to off before its listener is attached, so the view
                // model is not told about this reset.
                publishYoutubeSwitch?.isSelected = false
                publishYoutubeSwitch?.isChecked = false
                publishYoutubeSwitch?.setOnCheckedChangeListener { _, isChecked ->
                    viewModel.setPublishToYoutube(isChecked)
                }
                layoutHolder.findView<TextView>(R.id.text_video_settings).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.customer_colors__group_b)
                )
                layoutHolder.findView<TextView>(R.id.text_community).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.customer_colors__group_b)
                )
                musicSelection?.setOnClickListener {
                    delegate.openFragment(NavigationTargets.newInstance(musicValue), null)
                }

            } else {
                // Non-pro-plus branch: one grey color marks the icons, section titles and
                // switches, and every control opens the paywall.
                val accentColor = ContextCompat.getColor(requireContext(), R.color.oa_gray_97)

                videoSettingsProIcon?.setImageResource(R.drawable.ic_pro_plus_black_24dp)
                videoSettingsProIcon?.setColorFilter(accentColor)
                videoSettingsProIcon?.setOnClickListener {
                    setSwitchChecked()
                }

                communityProIcon?.setImageResource(R.drawable.ic_pro_plus_black_24dp)
                communityProIcon?.setColorFilter(accentColor)
                communityProIcon?.setOnClickListener {
                    setSwitchChecked()
                }

                // The literal "Random" replaces the subtext set from the view model above.
                musicSelection?.setSubText("Random")
                musicSelection?.setDisabledClickableState(accentColor)
                musicSelection?.setOnClickListener {
                    setSwitchChecked()
                }
                oneMinuteSwitch?.setTextColor(accentColor)
                // Any toggle opens the paywall and forces the switch back to unchecked.
                oneMinuteSwitch?.setOnCheckedChangeListener { _, _ ->
                    setSwitchChecked(oneMinuteSwitch)
                }
                publishYoutubeSwitch?.setTextColor(accentColor)
                // Any toggle opens the paywall and forces this switch to checked.
                publishYoutubeSwitch?.setOnCheckedChangeListener { _, _ ->
                    setSwitchChecked(publishYoutubeSwitch, true)
                }
                layoutHolder.findView<TextView>(R.id.text_video_settings).setTextColor(accentColor)
                layoutHolder.findView<TextView>(R.id.text_community).setTextColor(accentColor)
            }

            // Checks run in order: offline shows a toast and stops; an item in the NEW workflow
            // state asks for publish confirmation and stops; missing arguments stop silently. Only
            // then are the progress dialog and the request issued. A publish success calls this
            // listener again through callOnClick.
            createButton?.setOnClickListener {
                hideKeyboard()

                if (!ConnectivityUtils.isOnline(requireContext())) {
                    Toast.makeText(requireContext(), R.string.alert_offline_text, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (ooiDetailed != null && ooiDetailed!!.meta.workflow == Meta.WorkflowState.NEW) {
                    val dialog = AlertDialogFragment.Builder.create()
                        .title(requireContext().getString(R.string.publish_this_content_alert_title))
                        .message(requireContext().getString(R.string.welvefen_publiccontent))
                        .positiveButton(requireContext().getString(R.string.publish))
                        .negativeButton(requireContext().getString(R.string.cancel))
                        .build()
                    showDialog(dialog, "publish_ooi_dialog")
                    return@setOnClickListener
                }

                val args = arguments ?: return@setOnClickListener
                val ooiId = args.getString("ooi_id") ?: return@setOnClickListener
                val ooiType = args.getSerializable("ooi_type")
                (ooiType as? OoiType?)?.mRawValue?.let { ooiTypeString ->
                    if (oneMinuteSwitch?.isChecked == true) {
                        Analytics2.trackOneMinuteVideo()
                    }

                    // The responses observer dismisses this tagged dialog when a non-empty list
                    // arrives; clicking its button navigates back through onButtonClick.
                    showDialog(
                        AlertDialogFragment.Builder.create()
                            .message(requireContext().getString(R.string.pleaseWait))
                            .showProgress(true)
                            .build(),
                        "video_creation_dialog"
                    )
                    val value = getMusicValue(user)
                    val oneMinuteSwitchChecked = oneMinuteSwitch?.isChecked ?: false
                    val publishYoutubeChecked = publishYoutubeSwitch?.isChecked ?: false
                    // False when the user or the membership is null.
                    val isProPlus = user != null && user.membership?.isProPlusUser() ?: false
                    viewModel.createFlightVideo(ooiId, ooiTypeString, value, oneMinuteSwitchChecked, publishYoutubeChecked, isProPlus)
                }

            }
        }

        cancelButton = layoutHolder.findView(R.id.button_cancel)
        cancelButton?.setOnClickListener {
            // With an origin, this navigates to COMMUNITY, and opens MyPageFragment when
            // navigateTo returns false.
            if (origin != null) {
                hideKeyboard()
                if (!delegate.navigateTo(ActionModel.COMMUNITY)) {
                    delegate.openFragment(MyPageFragment.newInstance(), null)
                }
            } else {
                hideKeyboard()
                handleNavigationBack()
            }
        }

        markInsetsDirty(layoutHolder.view)

        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // -- 3D video creation

        UserAccessGate.whenMembershipPresent(this) { hasMembership ->
            if (hasMembership) {
                // Only with a membership does the subtext follow the selected music, showing the
                // pair's first element.
                viewModel.getSelectedMusic().observe(lifecycleOwner, FunctionObserver { (first): Pair<String, String> ->
                    musicSelection?.setSubText(first)
                })
            }
        }

        // Null is skipped, because the value is cleared to null after each handling. Without
        // clearing, the activity-scoped LiveData would hand the same list to a later observer
        // again. An empty list leaves the progress dialog alone but still posts the error result
        // and navigates back.
        viewModel.getFlightVideoResponses().observe(lifecycleOwner, FunctionObserver { flightVideoResponse ->
            if (flightVideoResponse == null) {
                return@FunctionObserver
            }

            if (flightVideoResponse.isNotEmpty()) {
                val fragment = childFragmentManager.findFragmentByTag("video_creation_dialog")
                (fragment as? AlertDialogFragment)?.dismiss()
            }
            setFlightVideoResponses(flightVideoResponse)
            viewModel.clearFlightVideoResponses()
            handleNavigationBack()
        })

        // The parent fragment's arguments take precedence over this fragment's own.
        val args = parentFragment?.arguments ?: arguments
        if (args != null) {
            val ooiId = args.getString("ooi_id")
            if (ooiId != null) {
                val ooiType = args.getSerializable("ooi_type") as OoiType?
                viewModel.loadOoi(ooiId, ooiType).observe(
                    lifecycleOwner, FunctionObserver { ooiDetailed ->
                        this@FlightVideoFragment.ooiDetailed = ooiDetailed
                    }
                )
            }
        }
        // The status is cleared before anything else so a later observer does not act on it again.
        // The spinner from onButtonClick is then dismissed; success replays the create click, and
        // any other status shows an error dialog.
        viewModel.getPublishStatus().observe(
            lifecycleOwner, FunctionObserver { status ->
                if (status == null) {
                    return@FunctionObserver
                }
                viewModel.clearPublishStatus()
                val spinnerFragment = childFragmentManager.findFragmentByTag("publish_ooi_spinner_dialog")
                (spinnerFragment as? AlertDialogFragment)?.dismiss()

                if (status == FlightVideoViewModel.PublishStatus.SUCCESS) {
                    createButton?.callOnClick()
                } else {
                    // Error
                    val dialog = AlertDialogFragment.Builder.create()
                        .message(resources.getString(R.string.welvefen_error_message))
                        .positiveButton(resources.getString(R.string.ok))
                        .build()
                    showDialog(dialog, "publish_ooi_failed_dialog")
                }
            }
        )
    }

    override fun onStop() {
        // isRemoving is false for configuration changes and backgrounding, so the shared view
        // model state survives those and is reset only on real removal.
        if (isRemoving) {
            viewModel.reset()
        }
        super.onStop()
    }

    // -- AlertDialogFragment.ButtonListener

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Any button on the progress dialog navigates back. On the publish prompt, the dialog is
        // always dismissed, and only the positive button starts publishing. The result of
        // publishing arrives through the getPublishStatus observer.
        if ("video_creation_dialog" == fragment.tag) {
            handleNavigationBack()
        } else if ("publish_ooi_dialog" == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showDialog(
                    AlertDialogFragment.Builder.create()
                        .message(requireContext().getString(R.string.pleaseWait))
                        .showProgress(true).build(),
                    "publish_ooi_spinner_dialog"
                )
                viewModel.publishOoi()
            }
        }
    }

    // -- FunctionObserver

    private class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {

        override fun onChanged(value: T) {
            function(value)
        }

        override fun getFunctionDelegate(): Function<*> {
            return function
        }

        override fun equals(other: Any?): Boolean {
            return other is Observer<*> && other is FunctionAdapter && function == other.getFunctionDelegate()
        }

        override fun hashCode(): Int {
            return getFunctionDelegate().hashCode()
        }
    }
}
