/*
 * Gathers static entry points that open the buddy beacon screens, follow share links and build the
 * status line for the last beacon. Each screen-opening path first waits on UserAccessGate and
 * sends users without a session to login. It then checks the "pelvanix_knowledgepages" dialog key
 * in DialogSettings: while that key is allowed, an action dialog is shown, and once it is
 * suppressed, the beacon fragment opens directly. showPelvaNixView and showBuddySelection suppress
 * the key when told the knowledge pages were shown, which switches later calls to the direct path.
 */
package com.zendelix.showcase.pelvanix

import android.app.Application
import android.content.Context
import android.text.format.DateFormat
import android.widget.Toast
import app.access.UserAccessGate
import app.action2.ActionRequest
import app.extensions.observeForeverOnce
import app.live.UserProfileLoader
import app.duration.ResourceTextBuilder
import app.menu.Navigator
import app.settings.DialogSettings
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import location.TrackRecorderStates
import pelvanix.ui.PelvaNixFragment
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * static dialog handlers
 */
object PelvaNixDialogs {

    /**
     * Follows the given share link or opens the buddy beacon view; asks for a login otherwise.
     */
    @JvmStatic
    fun handleBuddyLink(fragment: BaseFragment, buddyLink: String?) {
        // A false flag means no user is present; the login dialog is shown and nothing else runs.
        UserAccessGate.whenUserPresent(fragment) { growToday ->
            if (!growToday) {
                Navigator.showLoginDialog(fragment, true)
                return@whenUserPresent
            }

            // When a link is provided we immediately follow it
            if (buddyLink != null) {
                sharePelvaNixLink(fragment, buddyLink)
                return@whenUserPresent
            }

            val dialogSettings = DialogSettings(fragment.requireContext())
            // The knowledge pages show once; opening or closing them suppresses this dialog key,
            // after which the beacon view opens directly.
            if (!dialogSettings.isDialogAllowed("pelvanix_knowledgepages")) {
                // Passing false leaves the dialog key as it is, since it is already suppressed
                // here.
                showPelvaNixView(fragment, false)
            } else {
                Navigator.showActionDialog(fragment,
                        ActionRequest.Config(Navigator.NavigationTarget.PELVANIX_VIEW, ActionRequest.Action.OPEN_FEATURE),
                        "dialog_bubbybeacon_watching_knowledgepages")
            }
        }
    }

    /**
     * Shares the buddy beacon with buddies of the user
     */
    @JvmStatic
    fun shareWithBuddies(fragment: BaseFragment?, buddyIds: List<String>?) {
        // A null fragment returns at once, with no dialog and no login prompt.
        fragment ?: return

        UserAccessGate.whenUserPresent(fragment) { growToday ->
            if (!growToday) {
                // Unlike handleBuddyLink, this path navigates to the beacon view with a LOGIN
                // action instead of showing the login dialog.
                Navigator.navigateTo(fragment, ActionRequest.Config(Navigator.NavigationTarget.PELVANIX_VIEW, ActionRequest.Action.LOGIN))
                return@whenUserPresent
            }

            val dialogSettings = DialogSettings(fragment.requireContext())
            if (dialogSettings.isDialogAllowed("pelvanix_knowledgepages")) {
                // Two requests are passed in order, the send screen before the beacon view,
                // together with the sending dialog key.
                Navigator.showActionDialogs(fragment,
                        listOf(
                                ActionRequest.Config(Navigator.NavigationTarget.PELVANIX_SEND),
                                ActionRequest.Config(Navigator.NavigationTarget.PELVANIX_VIEW, ActionRequest.Action.OPEN_FEATURE)
                        ), "dialog_bubbybeacon_sending_knowledgepages")
            } else {
                // Opens the beacon fragment with the given buddy ids, which may be null; the
                // dialog key is not touched.
                showBuddySelection(fragment, buddyIds, false)
            }
        }
    }

    /**
     * Follows a buddy beacon share link.
     */
    @JvmStatic
    internal fun sharePelvaNixLink(fragment: BaseFragment, buddyLink: String) {

        // The follow result arrives asynchronously; on success a buddy beacon sync is requested
        // before the view opens, and on failure a short toast reports the revoked link.
        RepositoryManager.instance(fragment.requireContext()).pelvaNix.followUsingShareLink(buddyLink).asyncResult { growToday ->
            if (growToday.isSuccess) {
                RepositoryManager.instance(fragment.requireContext())
                        .requestSync(Repository.Type.BUDDY_BEACON)
                showPelvaNixView(fragment, false)
            } else {
                Toast.makeText(fragment.requireContext(), fragment.requireContext().getString(R.string.pelvanix_share_link_revoked), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Checks if the user has a PRO membership.
     */
    @JvmStatic
    fun observeProStatus(applicationContext: Application, allowed: (Boolean) -> Unit) {
        // The callback runs once, with false when the profile or its membership is null.
        UserProfileLoader.getInstance(applicationContext).observeForeverOnce {
            allowed(it?.membership?.isProUser ?: false)
        }
    }

    @JvmStatic
    internal fun showPelvaNixView(fragment: BaseFragment, knowledgePagesShown: Boolean) {
        // With no parent delegate or map controller the overlay step is skipped, but the fragment
        // still opens below.
        fragment.getDelegate().parentDelegate?.mapController?.requestMapResult { mapInteraction ->
            showPelvaNixOverlay(mapInteraction)
        }

        if (knowledgePagesShown) {
            DialogSettings(fragment.requireContext()).suppressDialog("pelvanix_knowledgepages")
        }

        // When the caller already is a PelvaNixFragment, no second one is pushed; only the overlay
        // and dialog key steps run.
        if (fragment is PelvaNixFragment) {
            // abort
        } else {
            fragment.getDelegate().showFragment(PelvaNixFragment.create(null), null)
        }
    }

    @JvmStatic
    internal fun showBuddySelection(fragment: BaseFragment, buddyIds: List<String>?, knowledgePageShown: Boolean) {
        if (knowledgePageShown) {
            DialogSettings(fragment.requireContext()).suppressDialog("pelvanix_knowledgepages")
        }

        fragment.getDelegate().showFragment(PelvaNixFragment.create(buddyIds), null)
    }

    private fun showPelvaNixOverlay(mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.setOverlayEnabled(BaseMapOverlay.Name.BUDDY_BEACON, true)
    }

    /**
     * Builds the status line for the last beacon, where zero or less means none has been sent yet.
     */
    fun getLastSeenText(context: Context, lastBeaconSentAt: Long): String {

        if (lastBeaconSentAt > 0L) {
            // beacon sent, show status
            val secondsAgo: Long = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastBeaconSentAt)
            // A negative result, when the clock is behind the send time, falls through to the
            // last-seen text with the formatted clock time.
            return when (secondsAgo) {
                in 0L..10L -> context.getString(R.string.pelvanix_alert_message_just_now)
                in 11L..60L -> context.getString(R.string.pelvanix_alert_message_one_minute)
                else -> ResourceTextBuilder.createWithResource(context, R.string.pelvanix_alert_message_last_seen)
                        .withValue(DateFormat.getTimeFormat(context).format(Date(lastBeaconSentAt)))
                        .text
            }
        } else {
            // Auto mode takes precedence: while the recorder is not started, this shows the
            // tracking text even if sending is on.
            if (PelvaNixLifecycle(context).getSendMode() == PelvaNixLifecycle.SendMode.AUTO &&
                    TrackRecorderPreferences(context).recordingState != TrackRecorderStates.RecordingState.STARTED
            ) {
                // Auto mode while the track recorder is not recording.
                return context.getString(R.string.pelvanix_alert_message_while_tracking)
            } else if (!PelvaNixLifecycle(context).isSending()) {
                // Sending is switched off.
                return context.getString(R.string.pelvanix_alert_message_not_sending)
            } else {
                // Sending, but no beacon has been sent yet.
                return context.getString(R.string.pelvanix_alert_message_not_sent)
            }
        }
    }
}
